/*
 * Stand-in for the INFOnline measurement library (not served): one session per type. Events are
 * queued while the session is started and not opted out; sendLoggedEvents writes them to the log
 * (tag INFOnline) and empties the queue; debug mode logs each event as it is logged.
 */
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class IOLSession {
    private static final String TAG = "INFOnline";
    private static final Map<IOLSessionType, IOLSession> sessions = new EnumMap<>(IOLSessionType.class);
    private static String appName;
    private static boolean debugMode;

    private final List<IOLEvent> queue = new ArrayList<>();
    private String pixelId;
    private boolean optOut;
    private boolean started;

    /** Sets the library up for the app; sessions start afresh. */
    public static synchronized void init(Context context) {
        appName = context.getApplicationContext().getPackageName();
        sessions.clear();
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = sessions.get(type);
        if (session == null) {
            session = new IOLSession();
            sessions.put(type, session);
        }
        return session;
    }

    public static void setDebugModeEnabled(boolean enabled) {
        debugMode = enabled;
    }

    public synchronized void initIOLSession(String pixelId, boolean optOut, IOLSessionPrivacySetting privacySetting) {
        this.pixelId = pixelId;
        this.optOut = optOut;
        Log.i(TAG, appName + " " + pixelId + ": set up, " + privacySetting + (optOut ? ", opted out" : ""));
    }

    public synchronized void startSession() {
        started = true;
    }

    public synchronized void logEvent(IOLEvent event) {
        if (!started || optOut) {
            return;
        }
        queue.add(event);
        if (debugMode) {
            Log.d(TAG, pixelId + " logged: " + event);
        }
    }

    public synchronized void sendLoggedEvents() {
        for (IOLEvent event : queue) {
            Log.i(TAG, pixelId + " sent: " + event);
        }
        queue.clear();
    }

    public synchronized void terminateSession() {
        started = false;
        queue.clear();
    }
}
