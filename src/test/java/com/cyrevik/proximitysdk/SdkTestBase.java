/*
 * Every SDK test class extends this base. Before each test it starts the backend from the example
 * config, grants fine location, builds the module through its React package and captures
 * System.out for the helpers to search. After each test, System.out is restored and the backend is
 * stopped. init and send both end with AndroidHost.deliver, so every service they cause has run by
 * the time they return.
 */
package com.cyrevik.proximitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.cyrevik.backend.ProximityBackend;
import com.facebook.react.bridge.ReactApplicationContext;
import com.velvovia.cyrevik.RNCyreVikModule;
import com.velvovia.cyrevik.RNCyreVikPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The app as the host joins it: the backend stand-in with the example's configs, location granted,
 * and RNCyreVik as JavaScript gets it; what JS and the stand-ins are told is read from the output.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected ProximityBackend backend;
    protected RNCyreVikModule module;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AndroidHost.startBackend("example/backend.json");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module = (RNCyreVikModule) new RNCyreVikPackage().createNativeModules(new ReactApplicationContext(app)).get(0);
        stdout = System.out;
        // Autoflush makes each println land in the buffer at once.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void stopApp() {
        System.setOut(stdout);
        backend.stop();
    }

    /** What was printed since the last call. */
    protected String output() {
        String printed = output.toString();
        output.reset();
        return printed;
    }

    /** Whether JS got the event with each of the extras (name=value). */
    protected static boolean emitted(String output, String event, String... extras) {
        for (String line : output.split("\n")) {
            // The ", " after the event name stops one event from matching another whose name
            // starts with it, such as CampaignConversion against a longer name.
            boolean all = line.startsWith("JS emit [" + event + ", ");
            for (String extra : extras) {
                // All extras must be on the same line as the event; with no extras given, the
                // event name alone decides.
                all &= line.contains(extra);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    protected void init(String token) throws Exception {
        module.initWithToken(token);
        AndroidHost.deliver();
    }

    /** Sends the intent to JobsReceiver, as Play services or the system would. */
    protected void send(Intent intent) throws Exception {
        // setClass makes the broadcast explicit, so it reaches JobsReceiver whatever its action.
        app.sendBroadcast(intent.setClass(app, JobsReceiver.class));
        AndroidHost.deliver();
    }
}
