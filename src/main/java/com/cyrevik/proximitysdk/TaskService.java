/*
 * Runs jobs scheduled through GcmNetworkManager and routes them by tag. analytics hands each
 * pending analytics event to CampaignViewer, scan restarts the BLE scan, and both config-update
 * tags queue an UPDATE intent for ProximityIntentService. The static schedule methods create those
 * jobs, so the worker schedules tasks here and these tasks send work back to the worker.
 */
package com.cyrevik.proximitysdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.cyrevik.proximitysdk.data.EventStore;
import com.cyrevik.proximitysdk.core.CampaignViewer;
import com.cyrevik.proximitysdk.core.ScanController;
import com.cyrevik.proximitysdk.model.AnalyticsData;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

public class TaskService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        String tag = taskParams.getTag();

        if ("analytics".equals(tag)) {
            AnalyticsData.AnalyticsBatch.AnalyticsPayload analytics = EventStore.getInstance(this).getPendingAnalytics(this);

            // Either getPendingAnalytics or its events list can be null, and in that case nothing
            // is reported.
            if (analytics != null && analytics.events != null) {
                for (AnalyticsData.AnalyticsBatch.AnalyticsPayload.AnalyticsEvent event : analytics.events) {
                    CampaignViewer.reportEvent(this, event);
                }
            }
        } else if ("scan".equals(tag)) {
            ScanController.startScan(this);
        } else if ("update_config".equals(tag) || "update_config_periodic".equals(tag)) {
            Intent intent = new Intent("com.cyrevik.proximitysdk.UPDATE");
            ProximityIntentService.enqueue(this, intent);
        }

        // 0 equals GcmNetworkManager.RESULT_SUCCESS, so every run counts as successful and none is
        // retried, including runs with an unknown tag.
        return 0;
    }

    public static void scheduleAnalytics(Context context) {
        // May run from 0 to 5 seconds after scheduling, and only while the network is connected.
        OneoffTask task = new OneoffTask.Builder()
                .setService(TaskService.class)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setExecutionWindow(0, 5)
                .setUpdateCurrent(false)
                .setTag("analytics")
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }

    /**
     * Uses the same 0 to 5 second window as analytics but sets no network requirement.
     */
    public static void scheduleConfigUpdate(Context context) {
        OneoffTask task = new OneoffTask.Builder()
                .setService(TaskService.class)
                .setExecutionWindow(0, 5)
                .setUpdateCurrent(false)
                .setTag("update_config")
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }

    public static void schedulePeriodicConfigUpdate(Context context) {
        // Period 23 h = 82800 s with a 3 h = 10800 s flex, so the job can run within the last
        // three hours of each 23-hour period. setPersisted keeps it scheduled across reboots.
        PeriodicTask task = new PeriodicTask.Builder()
                .setService(TaskService.class)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setPeriod(23 * 60 * 60)
                .setFlex(3 * 60 * 60)
                .setUpdateCurrent(false)
                .setPersisted(true)
                .setTag("update_config_periodic")
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void schedulePeriodicScan(Context context, long period) {
        PeriodicTask task = new PeriodicTask.Builder()
                .setTag("scan")
                .setService(TaskService.class)
                .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                .setPeriod(period)
                .setUpdateCurrent(true)
                .setPersisted(true)
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }
}
