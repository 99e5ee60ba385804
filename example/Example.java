/*
 * Drives the app's native side under Robolectric from a JSON steps file, whose path comes from the
 * "steps" system property or defaults to example/steps.json. The backend is started from the
 * file's "backend" value and stopped in a finally block. The native modules of three React
 * packages are collected by name before any step runs. Each step goes through run(JSONObject),
 * which picks one action by key, and AndroidHost.deliver() follows every step. The Application,
 * its preferences, permissions and posted notifications carry over from one step to the next.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import at.ellalin.app.MainActivity;

import com.cyrevik.backend.ProximityBackend;
import com.cyrevik.proximitysdk.AndroidHost;
import com.cyrevik.proximitysdk.JobsReceiver;
import com.cyrevik.proximitysdk.R;
import com.cyrevik.proximitysdk.WebActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.renvavex.RenvaVexPackage;
import com.velvovia.cyrevik.RNCyreVikPackage;
import com.velvovia.oewaanalytics.RNOewaAnalyticsPackage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start: plays React Native's and Android's part for the app's native side. It reads a steps
 * file (README) and runs each step, then lets Android deliver the started services and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * One Robolectric application shared by every step, so preferences, granted permissions,
     * locations and notifications set by one step are seen by the later ones.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled once in run() before the first step and looked up by call(); a later module with the
     * same getName() replaces an earlier one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    @Test
    public void run() throws Exception {
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("steps", "example/steps.json")))));
        // Routes android.util.Log output to standard output, so SDK log lines appear between the
        // printed steps.
        ShadowLog.stream = System.out;
        ProximityBackend backend = AndroidHost.startBackend(file.getString("backend"));

        // One context is shared by every module created below.
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        for (ReactPackage reactPackage : new ReactPackage[]{new RenvaVexPackage(), new RNOewaAnalyticsPackage(), new RNCyreVikPackage()}) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
                // Assumes every module extends ReactContextBaseJavaModule; any other module would
                // fail this cast.
                System.out.println("JS module " + module.getName() + ", constants " + ((ReactContextBaseJavaModule) module).getConstants());
            }
        }

        // The finally block stops the backend even when a step throws, and the failing step ends
        // the run.
        try {
            JSONArray steps = file.getJSONArray("steps");
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                System.out.println("> " + step);
                run(step);
                // Runs after every step, so the work a step queues is processed before the next
                // step starts.
                AndroidHost.deliver();
            }
        } finally {
            backend.stop();
        }
    }

    /**
     * Checks the keys in a fixed order (js, broadcast, scan, preference, grant, location, open,
     * tap) and runs only the first one found. A step with none of them does nothing.
     */
    private void run(JSONObject step) throws Exception {
        if (step.has("js")) {
            call(step.getString("js"), step.optJSONArray("args"));
        } else if (step.has("broadcast")) {
            // The explicit JobsReceiver class sends the broadcast straight to that receiver,
            // whatever the action.
            Intent intent = new Intent(step.getString("broadcast")).setClass(app, JobsReceiver.class);
            app.sendBroadcast(putExtras(intent, step.optJSONObject("extras")));
        } else if (step.has("scan")) {
            app.sendBroadcast(AndroidHost.bleScan(step.getString("scan"), step.getInt("rssi"), step.getInt("callbackType")).setClass(app, JobsReceiver.class));
        } else if (step.has("preference")) {
            JSONObject values = step.getJSONObject("preference");
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = values.get(key);
                // Only JSON integers are stored as ints. Every other value is stored as its text,
                // so 5 becomes an int while 5.5 becomes "5.5" and true becomes "true". Values go
                // to the default shared preferences, not to ConfigStore's own file.
                if (value instanceof Integer) {
                    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, (Integer) value).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value.toString()).apply();
                }
            }
        } else if (step.has("grant")) {
            shadowOf(app).grantPermissions(step.getString("grant"));
        } else if (step.has("location")) {
            // "location" is a [latitude, longitude] array, fed to the shadow LocationManager as a
            // GPS fix.
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(step.getJSONArray("location").getDouble(0));
            location.setLongitude(step.getJSONArray("location").getDouble(1));
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        } else if (step.has("open")) {
            // The "open" object becomes the extras of an explicit MainActivity intent.
            open(putExtras(new Intent(app, MainActivity.class), step.getJSONObject("open")));
        } else if (step.has("tap")) {
            for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                // Every posted notification whose content title equals the "tap" text is sent, and
                // the activity it starts is then opened. When no title matches, the step does
                // nothing.
                if (step.getString("tap").equals(shadowOf(notification).getContentTitle())) {
                    notification.contentIntent.send();
                    open(shadowOf(app).getNextStartedActivity());
                }
            }
        }
    }

    /** Starts the activity, as Android does for the intent, and tells what it shows. */
    private void open(Intent intent) throws ClassNotFoundException {
        // Works only for intents with an explicit component. asSubclass throws when that class is
        // not an Activity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through its creation lifecycle, so onCreate runs before
        // anything is printed.
        Activity started = Robolectric.buildActivity(activity, intent).setup().get();
        System.out.println("Activity started: " + activity.getSimpleName() + " " + intent.getExtras());
        if (started instanceof WebActivity) {
            System.out.println("WebActivity shows " + shadowOf((WebView) started.findViewById(R.id.biWebView)).getLastLoadedUrl());
        }
    }

    /** Calls the module's React method as JavaScript does; a Promise argument prints what it resolves. */
    private void call(String name, JSONArray args) throws Exception {
        // "Module.method" is split at the literal dot. Index 0 names the module and index 1 names
        // the method.
        String[] moduleAndMethod = name.split("\\.");
        NativeModule module = modules.get(moduleAndMethod[0]);
        // getMethods() includes inherited public methods. There is no break, so every @ReactMethod
        // with that name is invoked.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(moduleAndMethod[1]) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // Arguments line up with parameters by position: args[i] feeds parameter i. A
                // Promise position reads nothing from args.
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == Promise.class) {
                        values[i] = (Promise) value -> System.out.println("JS promise " + name + " resolved: " + value);
                    } else if (args.get(i) instanceof JSONObject) {
                        // A JSON object becomes a JavaOnlyMap of its top-level entries. Any other
                        // value is passed as it is and must suit the parameter type, or invoke
                        // throws.
                        values[i] = new JavaOnlyMap(toMap(args.getJSONObject(i)));
                    } else {
                        values[i] = args.get(i);
                    }
                }
                method.invoke(module, values);
            }
        }
    }

    /**
     * Shallow copy: nested objects and arrays stay as JSONObject and JSONArray values.
     */
    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    /** Plain extras from JSON: strings, whole numbers (int, or long when larger), doubles, booleans, and arrays of strings or ints. */
    private static Intent putExtras(Intent intent, JSONObject extras) throws Exception {
        // A step without extras leaves the intent unchanged.
        if (extras == null) {
            return intent;
        }
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // The first element picks the array type. [1, 2] becomes int[], while ["a"] and
                // the empty array (opt(0) is null) become String[]. When the first element is an
                // int, the rest are read with getInt too.
                if (array.opt(0) instanceof Integer) {
                    int[] ints = new int[array.length()];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = array.getInt(i);
                    }
                    intent.putExtra(key, ints);
                } else {
                    String[] strings = new String[array.length()];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = array.getString(i);
                    }
                    intent.putExtra(key, strings);
                }
            } else if (value instanceof Integer) {
                // Unboxing selects putExtra(String, int). A boxed Integer would match the
                // Serializable overload instead.
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (long) (Long) value);
            } else if (value instanceof Number) {
                // Any remaining number, usually a Double, is stored as a double extra.
                intent.putExtra(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else {
                // Strings, nested objects as their JSON text, and JSONObject.NULL as "null" all
                // end up as string extras.
                intent.putExtra(key, value.toString());
            }
        }
        return intent;
    }
}
