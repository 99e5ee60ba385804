/*
 * Follows a campaign from a geofence enter to the posted notification, the JavaScript event and
 * the tap that opens WebActivity on the campaign's URL. It then checks how WebActivity handles
 * links and the back key. The WebActivity tests need no init, since they build the activity
 * straight from an intent.
 */
package com.cyrevik.proximitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class CampaignTest extends SdkTestBase {
    @Test
    public void aRegionEnterPostsTheCampaignNotificationAndTellsJs() throws Exception {
        init("demo-token");
        output();

        send(new Intent("com.cyrevik.proximitysdk.GEOFENCE")
                .putExtra("transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("geofence_ids", new String[]{"store-vienna"}));

        assertTrue(emitted(output(), "CampaignNotification", "CampaignID=c-store", "url=https://offers.invalid/today"));
        // The campaign notification is expected to be the first one posted.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Welcome to the store", shadowOf(notification).getContentTitle());
        // Sending the content intent acts as the user's tap. Robolectric records the activity it
        // starts instead of launching it.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://offers.invalid/today", tap.getStringExtra(ProximityService.INTENT_EXTRA_URL));
    }

    /**
     * Set by openWebActivity and replaced on each call, so the tests always reach the activity
     * opened last.
     */
    private ActivityController<WebActivity> web;

    private ShadowWebView openWebActivity() {
        // setup runs the activity through create, start and resume, so the page load has already
        // been issued when the shadow is read.
        web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra(ProximityService.INTENT_EXTRA_URL, "https://offers.invalid/today")).setup();
        return shadowOf((WebView) web.get().findViewById(R.id.biWebView));
    }

    @Test
    public void webActivityLoadsTheUrlAndHandsPdfLinksToTheSystem() {
        ShadowWebView webView = openWebActivity();
        assertEquals("https://offers.invalid/today", webView.getLastLoadedUrl());

        // A link ending in .pdf is expected to go to the system as an ACTION_VIEW intent rather
        // than load in the WebView.
        webView.getWebViewClient().shouldOverrideUrlLoading(web.get().findViewById(R.id.biWebView), "https://offers.invalid/terms.pdf");
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://offers.invalid/terms.pdf", pdf.getDataString());

        // Any other link loads in the same WebView.
        webView.getWebViewClient().shouldOverrideUrlLoading(web.get().findViewById(R.id.biWebView), "https://offers.invalid/more");
        assertEquals("https://offers.invalid/more", webView.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenReturnsToTheHostAppAsTheImageDoes() {
        ShadowWebView webView = openWebActivity();
        // While the WebView reports history, back goes back one page and leaves the activity open.
        webView.setCanGoBack(true);
        web.get().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());

        webView.setCanGoBack(false);
        // With no history left, back starts the host app's MainActivity and finishes this
        // activity.
        web.get().onBackPressed();
        assertEquals(at.ellalin.app.MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.get().isFinishing());

        // A fresh activity is needed because the previous one is finishing. The image click must
        // behave as back does with no history.
        openWebActivity();
        web.get().findViewById(R.id.biImageView).performClick();
        assertEquals(at.ellalin.app.MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.get().isFinishing());
    }
}
