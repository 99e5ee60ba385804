/*
 * Stand-in for Google Play services' GCM Network Manager (not served): one-off tasks start their
 * service at once; periodic tasks are kept by tag (a task with setUpdateCurrent(false) leaves one
 * already kept in place) and printed, as nothing here runs them on a clock.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    private static GcmNetworkManager instance;

    private final Map<String, PeriodicTask> periodicTasks = new HashMap<>();
    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    public void schedule(Task task) {
        if (task instanceof PeriodicTask) {
            synchronized (periodicTasks) {
                if (task.updateCurrent || !periodicTasks.containsKey(task.tag)) {
                    periodicTasks.put(task.tag, (PeriodicTask) task);
                    System.out.println("GcmNetworkManager: periodic task " + task.tag + " every " + ((PeriodicTask) task).period + " s");
                }
            }
        } else {
            context.startService(new Intent(context, task.service).putExtra(GcmTaskService.EXTRA_TAG, task.tag));
        }
    }
}
