/*
 * Turns a region's configured campaign into a VIEW intent queued on ProximityIntentService, with
 * every campaign field carried as a string extra. show reads those extras back. For notification
 * campaigns it posts a notification whose tap target depends on the url extra, and for every
 * campaign it rebroadcasts the extras as a CampaignNotification. reportEvent sends one event as a
 * POST to the backend's "events" path through ConfigStore.request, with the stored token.
 */
package com.cyrevik.proximitysdk.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.cyrevik.proximitysdk.ProximityIntentService;
import com.cyrevik.proximitysdk.ProximityService;
import com.cyrevik.proximitysdk.R;
import com.cyrevik.proximitysdk.WebActivity;
import com.cyrevik.proximitysdk.config.ConfigStore;
import com.cyrevik.proximitysdk.model.AnalyticsData.AnalyticsBatch.AnalyticsPayload.AnalyticsEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Shows campaigns and reports analytics events to the backend.
 */
public class CampaignViewer {
    private static final String CHANNEL_ID = "campaigns";

    /**
     * Hands the campaign that the config attaches to a geofence or beacon to VIEW, with its fields as extras.
     */
    public static void showCampaignFor(Context context, String regionId) {
        JSONObject campaign = ConfigStore.getInstance(context).getCampaign(regionId);
        if (campaign == null) {
            return;
        }

        Intent intent = new Intent("com.cyrevik.proximitysdk.VIEW");
        for (Iterator<String> keys = campaign.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns every field into text, so a number 5 becomes "5". show reads all the
            // fields back with getStringExtra.
            intent.putExtra(key, campaign.optString(key));
        }
        ProximityIntentService.enqueue(context, intent);
    }

    /**
     * Posts a notification campaign's notification (a tap opens its url, or the app with its
     * NotificationID), and tells the app of every campaign with a CampaignNotification broadcast.
     */
    public static void show(Context context, Intent intent) {
        // Other campaign types post nothing and only get the broadcast below.
        if (ProximityService.CAMPAIGN_TYPE_NOTIFICATION.equals(intent.getStringExtra(ProximityService.INTENT_EXTRA_CAMPAIGN_TYPE))) {
            String url = intent.getStringExtra(ProximityService.INTENT_EXTRA_URL);
            Intent tap;
            if (url != null) {
                tap = new Intent(context, WebActivity.class).putExtra(ProximityService.INTENT_EXTRA_URL, url);
            } else {
                // Without a url the tap starts the app's launch activity and hands it the
                // NotificationID.
                tap = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                tap.putExtra(ProximityService.INTENT_EXTRA_NOTIFICATION_ID, intent.getStringExtra(ProximityService.INTENT_EXTRA_NOTIFICATION_ID));
            }
            // Needed because the PendingIntent starts the activity from outside any activity task.
            tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // Notification channels exist only from API 26, and older versions use the builder
            // without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.campaign_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            // The id comes from the campaign id's hash. A missing id becomes "null", so all such
            // campaigns share one id. Showing the same campaign again replaces its notification,
            // and FLAG_UPDATE_CURRENT refreshes the tap extras.
            int id = String.valueOf(intent.getStringExtra(ProximityService.INTENT_EXTRA_CAMPAIGN_ID)).hashCode();
            builder.setSmallIcon(R.drawable.bi_notification)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("text"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT));
            manager.notify(id, builder.build());
        }

        Intent broadcast = new Intent(ProximityService.INTENT_CAMPAIGN_NOTIFICATION);
        // Copies every extra of the incoming intent, including title and text.
        broadcast.putExtras(intent);
        context.sendBroadcast(broadcast);
    }

    /**
     * Posts one analytics event to the backend.
     */
    public static void reportEvent(Context context, AnalyticsEvent event) {
        try {
            // Passing a body makes this a POST. A failure is only logged, and the event is
            // dropped.
            ConfigStore.getInstance(context).request("events", event.toJson().toString());
        } catch (IOException | JSONException e) {
            Log.w("CampaignViewer", "Event not reported: " + e);
        }
    }
}
