/*
 * Shows a single-image native ad and fires its tracking URLs. loadAd checks for exactly one asset
 * with an image and a non-blank link, stores that link, starts an ImageDownloadTask for the image
 * URL, sorts the event trackers into impression, 50% and 1% lists, and sends each ext entry to the
 * listener. Setting a non-null bitmap reports this view as ready to the parent AditionView.
 * Impression trackers fire once, either on resume or on the first attach to a window. The 1% and
 * 50% trackers each fire once, when the injected visibility first reaches that level.
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velrolia.android.sdk.dao.openrtbnative.image.NativeAdDAO;
import com.velrolia.android.sdk.dao.openrtbnative.image.NativeAssetDAO;
import com.velrolia.android.sdk.dao.openrtbnative.image.NativeEventTrackerDAO;
import com.velrolia.android.sdk.exception.AlreadyDestroyedException;
import com.velrolia.android.sdk.exception.NativeAdError;
import com.velrolia.android.sdk.net.TrackerCallTask;
import com.velrolia.android.sdk.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class ImageAdView implements the view that displays the native ad according to the OpenRTB specs.
 *
 */
public class ImageAdView extends ImageView implements AdViewContents {

	/**
	 * Parent view that receives clicks, the readiness signal and all listener callbacks.
	 */
	private AditionView aditionView;
	/**
	 * Filled by loadAd according to each tracker's event type; the shown code appends to these
	 * lists but never clears them.
	 */
	private ArrayList<NativeEventTrackerDAO> impressionEvents = new ArrayList<>();
	private ArrayList<NativeEventTrackerDAO> impression50Events = new ArrayList<>();
	private ArrayList<NativeEventTrackerDAO> impression1Events = new ArrayList<>();

	/**
	 * Each flag makes its tracker list and its listener callback fire at most once, even when
	 * visibility is injected again and again.
	 */
	private boolean impressionTriggered = false;
	private boolean impression50Triggered = false;
	private boolean impression1Triggered = false;

	/**
	 * Link URL of the single asset, set by loadAd.
	 */
	private String clickUrl;

	/**
	 * The default constructor, saves the AditionView.
	 *
	 * @param context     the context.
	 * @param aditionView the parent AditionView
	 */
	public ImageAdView(Context context, AditionView aditionView) {
		super(context);
		this.aditionView = aditionView;

		// The whole image is one click target; if the parent is already destroyed, the exception
		// is only logged and the tap is dropped.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					ImageAdView.this.aditionView.click();
				} catch (AlreadyDestroyedException e) {
					Log.e("Could not click, as the AditionView has already been destroyed.");
				}
			}
		});

	}

	/**
	 * Loads an ad.
	 *
	 * @param nod DTO with ads.
	 * @throws NativeAdError if there is an error while handling the Native Ad.
	 */
	public void loadAd(NativeAdDAO nod) throws NativeAdError {

		// Precondition: nod and its assets list are non-null. For example, two assets throw
		// forInvalidAssetCount(1, 2).
		if (nod.assets.size() != 1) {
			throw NativeAdError.forInvalidAssetCount(1, nod.assets.size());
		}

		NativeAssetDAO nativeAsset = nod.assets.get(0);

		// The image is checked first, so an asset lacking both image and link reports the missing
		// image. A link URL of only spaces counts as missing.
		if (nativeAsset.image == null) {
			throw NativeAdError.forExpectedImageAsset(nativeAsset.id);
		} else if (nativeAsset.link == null || nativeAsset.link.url == null || nativeAsset.link.url.trim().isEmpty()) {
			throw NativeAdError.forExpectedLinkInAsset(nativeAsset.id);
		}

		// set click url
		clickUrl = nativeAsset.link.url;
		String url = nativeAsset.image.url;
		// Runs asynchronously, so loadAd returns before any bitmap is set; readiness is reported
		// later from setImageBitmap.
		new ImageDownloadTask(this).execute(url);

		// set up event trackers
		for (NativeEventTrackerDAO eventTracker : nod.eventTrackers) {
			// Trackers with any other event type are ignored.
			switch (eventTracker.event) {
				case IMPRESSION:
					impressionEvents.add(eventTracker);
					break;
				case VIEWABLE_MRC50:
					impression50Events.add(eventTracker);
					break;
				case VIEWABLE_MRC1:
					impression1Events.add(eventTracker);
					break;
				default:
					break;
			}
		}

		JSONObject extData = nod.ext;
		if (extData != null) {
			Iterator<String> keys = extData.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A JSONException on one key skips only that key; the remaining keys are still
				// sent.
				try {
					Object value = extData.get(key);
					aditionView.getAdViewListener().onAdFiredEvent(key, value.toString());
				} catch (JSONException ignored) {

				}
			}
		}
	}

	/**
	 * Calls a tracker event.
	 *
	 * @param event the event that has a trigger URL.
	 */
	private void triggerEvent(NativeEventTrackerDAO event) {
		// Any failure, including a malformed URL, is logged and swallowed, so one bad tracker does
		// not stop the loop over the others.
		try {
			new TrackerCallTask(aditionView.getUserAgent())
					.execute(new URL(event.url));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public void injectVisibility(int percentVisible) {
		Log.d("AdsLogging", String.format("[adview:%d] Visibility of ImageAdView = %d%%", aditionView.getAditionViewID(), percentVisible));

		// Both thresholds are checked in the same call, so a jump from 0 to 60 percent fires the
		// 1% set and then the 50% set.
		if (percentVisible >= 1 && !impression1Triggered) {
			// 1% visible, call attached as impression trigger
			impression1Triggered = true;
			for (NativeEventTrackerDAO event : impression1Events) {
				triggerEvent(event);
			}

			Log.d("AdsLogging", String.format("[adview:%d] Triggering 1%% impression on ImageAdView", aditionView.getAditionViewID()));
			aditionView.getAdViewListener().on1PercentVisible();
		}

		if (percentVisible >= 50 && !impression50Triggered) {
			// 50% visible, call attached as impression trigger
			impression50Triggered = true;
			for (NativeEventTrackerDAO event : impression50Events) {
				triggerEvent(event);
			}

			Log.d("AdsLogging", String.format("[adview:%d] Triggering 50%% impression on ImageAdView", aditionView.getAditionViewID()));
			aditionView.getAdViewListener().on50PercentVisible();
		}
	}

	@Override
	public void destroy() {
		// Goes through the override below with null, so contentsViewReady is not called again.
		setImageBitmap(null);
	}

	@Override
	public void onResume() {
		fireImpression();
	}

	@Override
	public void injectAttachedToWindowCount(int count) {
		// Only the first attach triggers; later counts rely on onResume, and the flag blocks any
		// repeats.
		if (count == 1) {
			fireImpression();
		}
	}

	private void fireImpression() {
		// There is no check on whether the image has loaded, so the impression can fire before the
		// download finishes.
		if (!impressionTriggered) {
			impressionTriggered = true;
			for (NativeEventTrackerDAO event : impressionEvents) {
				triggerEvent(event);
			}

			Log.d("AdsLogging", String.format("[adview:%d] Triggering impression on ImageAdView", aditionView.getAditionViewID()));
			aditionView.getAdViewListener().rendered();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);

		// A null bitmap (for example from destroy) must not mark the contents as ready.
		if (bitmap != null) {
			Log.d(String.format("[adview:%d] -> Imageloaded about to set the loading state to finished, bitmap is null:%b", aditionView.getAditionViewID(), bitmap == null));
			aditionView.contentsViewReady(this);
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public WebView getWebView() {
		return null;
	}

	@Override
	public boolean isNoBanner() {
		return false;
	}

	@Override
	public void injectCurrentPosition(Point origin, Point size) {
		// not needed
	}

	@Override
	public void injectDefaultPosition(Point origin, Point size) {
		// not needed
	}

	@Override
	public void injectErrorEvent(String event, String description) {
		// not needed
	}

	@Override
	public void injectHeading(float current) {
		// not needed
	}

	@Override
	public void injectMaxSize(Point size) {
		// not needed
	}

	@Override
	public void injectNetworkStatus(String connection) {
		// not needed
	}

	@Override
	public void injectPlacementType(String type) {
		// not needed
	}

	@Override
	public void injectScreenPosition(Point origin, Point size) {
		// not needed
	}

	@Override
	public void injectScreenSize(Point size) {
		// not needed
	}

	@Override
	public void injectState(String state) {
		// not needed
	}

	@Override
	public void injectSupports(String supports) {
		// not needed
	}

	@Override
	public void injectViewable(boolean onScreen) {
		// not needed
	}

	@Override
	public void fireShakeEvent() {
		// not needed
	}

	@Override
	public void signalReady() {
		// not needed
	}

	@Override
	public void completedHostCommand() {
		// not needed
	}

}
