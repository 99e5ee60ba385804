package com.velrolia.android.sdk;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.velrolia.android.sdk.api.BannerRenderer;
import com.velrolia.android.sdk.api.customnative.AdRenderRegistry;
import com.velrolia.android.sdk.dao.openrtbnative.custom.CustomNativeAdDAO;
import com.velrolia.android.sdk.dao.openrtbnative.custom.CustomNativeEventTrackerDAO;
import com.velrolia.android.sdk.exception.AlreadyDestroyedException;
import com.velrolia.android.sdk.exception.CustomNativeAdError;
import com.velrolia.android.sdk.net.TrackerCallTask;
import com.velrolia.android.sdk.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class CustomNativeAdView implements the view that displays the native ad according to the OpenRTB specs.
 *
 */
public class CustomNativeAdView extends RelativeLayout implements AdViewContents {

	private AditionView aditionView;
	
	/**
	 * Trackers are sorted into these lists by setupEventTrackers. Each list is sent at most once,
	 * guarded by the matching flag below.
	 */
	private ArrayList<CustomNativeEventTrackerDAO> impressionEvents = new ArrayList<>();
	private ArrayList<CustomNativeEventTrackerDAO> impression50Events = new ArrayList<>();
	private ArrayList<CustomNativeEventTrackerDAO> impression1Events = new ArrayList<>();

	/**
	 * Each flag is set before its trackers are sent. It is never reset, so each group fires at
	 * most once for the life of this view.
	 */
	private boolean impressionTriggered = false;
	private boolean impression50Triggered = false;
	private boolean impression1Triggered = false;

	private CustomNativeAdDAO customNativeAd = null;
	
	private String clickUrl;

	private Map<String, String> clickUrls = new HashMap<>();

	/**
	 * Holds the last percentage passed to injectVisibility. showingAsset reads it to track an
	 * asset that appears while the view is already at least 50% visible.
	 */
	private int visibility = 0;

	/**
	 * An empty id means no asset is shown, and trackAsset50Visible then does nothing.
	 */
	private String assetIdBeingShown = "";

	/**
	 * Only key presence matters here. An asset id found in this map is never signalled again, even
	 * if it is shown a second time.
	 */
	private HashMap<String, Boolean> assetsBeingTracked = new HashMap<>();

	/**
	 * The banner impression waits for this flag. Only loadingIsComplete sets it.
	 */
	private Boolean isLoadingComplete = false;

	/**
	 * The default constructor, saves the AditionView.
	 *
	 * @param context     the context.
	 * @param aditionView the parent AditionView.
	 */
	public CustomNativeAdView(Context context, AditionView aditionView) {
		super(context);
		this.aditionView = aditionView;

		// A click on the whole view goes to the banner-level click. Asset clicks go through
		// click(String).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					CustomNativeAdView.this.aditionView.click();
				} catch (AlreadyDestroyedException e) {
					Log.e("Could not click, as the CustomNativeAdView has already been destroyed.");
				}
			}
		});
	}

	/**
	 * Loads an ad.
	 *
	 * @param customNativeAdDAO DTO with ads.
	 * @throws CustomNativeAdError if there is an error while handling the CustomNative Ad.
	 */
	public void loadAd(CustomNativeAdDAO customNativeAdDAO) throws CustomNativeAdError {
		// This is stored before validation, so the field holds the argument even when this method
		// throws.
		this.customNativeAd = customNativeAdDAO;

		// Only a missing banner or missing banner JSON notifies the listener. Missing assets throw
		// without notifying it.
		if (customNativeAdDAO == null || customNativeAdDAO.completeBannerJson == null) {
			aditionView.getAdViewListener().onAdSDKError(AditionErrorCode.CUSTOM_NATIVE, "Error while trying render custom native");
			throw CustomNativeAdError.forInvalidBanner();
		}

		if (this.customNativeAd.assets == null) {
			throw CustomNativeAdError.forInvalidAssets();
		}

		// set click url on the whole banner
		clickUrl = this.customNativeAd.clickURL;

		// set click urls for individual assets
		clickUrls = this.customNativeAd.clickURLs;

		// render the native ad
		renderCustomNative(this.customNativeAd);

		// set up event trackers
		setupEventTrackers(this.customNativeAd);

		// set up ext value listeners
		sendExtData(this.customNativeAd);
	}

	/**
	 * This is a no-op until loading completes or after the impression has fired. If it is skipped,
	 * loadingIsComplete fires the impression later.
	 */
	@Override
	public void onResume() {
		// try to fire impression
		fireImpression();
	}

	/**
	 * A count of 1 means this is the first attachment to a window.
	 */
	@Override
	public void injectAttachedToWindowCount(int count) {
		// automatically trigger impression for first-time setup
		if (count == 1) {
			fireImpression();
		}
	}

	@Override
	public void injectVisibility(int visibility) {
		// remember visibility
		this.visibility = visibility;
		Log.d("AdsLogging", String.format("[adview:%d] Visibility of CustomNativeAdView = %d%%", aditionView.getAditionViewID(), visibility));

		// The thresholds are checked independently. A single call with 60 sends the 1% group first
		// and then the 50% group.
		if (visibility >= 1 && !impression1Triggered) {
			// 1% visible, call attached as impression trigger
			impression1Triggered = true;
			for (CustomNativeEventTrackerDAO event : impression1Events) {
				triggerEvent(event);
			}

			Log.d("AdsLogging", String.format("[adview:%d] Triggering 1%% impression on CustomNativeAdView", aditionView.getAditionViewID()));
			aditionView.getAdViewListener().on1PercentVisible();
		}

		if (visibility >= 50 && !impression50Triggered) {
			// 50% visible, call attached as impression trigger
			impression50Triggered = true;
			for (CustomNativeEventTrackerDAO event : impression50Events) {
				triggerEvent(event);
			}

			Log.d("AdsLogging", String.format("[adview:%d] Triggering 50%% impression on CustomNativeAdView", aditionView.getAditionViewID()));
			aditionView.getAdViewListener().on50PercentVisible();
		}

		// This runs on every call at 50% or more, not only on the first crossing. An asset
		// switched in later is still tracked, and trackAsset50Visible drops repeats.
		if (visibility >= 50) {
			// send track asset specific signal if there is a valid asset currently show - and when the asset is visible on screen by 50%
			trackAsset50Visible();
		}
	}

	/**
	 * Fires only when loading is complete and the impression has not fired yet. It is called from
	 * onResume, from the first attach and from loadingIsComplete, so whichever of these comes
	 * after loading fires it.
	 */
	private void fireImpression() {
		// fire impression event for the banner
		if (!impressionTriggered && isLoadingComplete) {
			impressionTriggered = true;
			for (CustomNativeEventTrackerDAO event : impressionEvents) {
				triggerEvent(event);
			}

			Log.d("AdsLogging", String.format("[adview:%d] Triggering impression on CustomNativeAdView", aditionView.getAditionViewID()));
			aditionView.getAdViewListener().rendered();
		}
	}

	/**
	 * The asset is recorded as tracked before its URL is looked up. An asset with no tracking URL
	 * is therefore never looked up again.
	 */
	private void trackAsset50Visible() {
		// send one signal per asset that goes more than 50% visible
		if (!assetIdBeingShown.isEmpty() && !assetsBeingTracked.containsKey(assetIdBeingShown)) {
			// asset was not tracked yet, track it
			assetsBeingTracked.put(assetIdBeingShown, true);

			String trackingUrl = customNativeAd.trackingURLs.get(assetIdBeingShown);

			if (trackingUrl != null && !trackingUrl.isEmpty()) {
				// trigger the event
				triggerEvent(trackingUrl);
				Log.d("AdsLogging", String.format("[adview:%d] Triggering 50%% impression of asset %s on CustomNativeAdView", aditionView.getAditionViewID(), assetIdBeingShown));
				aditionView.getAdViewListener().trackAssetVisibility(trackingUrl, assetIdBeingShown);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Getter for the banner level click URL.
	 *
	 * @return click URL.
	 */
	protected String getClickUrl() {
		Log.d("AdsLogging", String.format("[adview:%d] Click banner in CustomNativeAdView with click url: %s", aditionView.getAditionViewID(), clickUrl));
		return clickUrl;
	}

	/**
	 * Getter for the asset level (or banner if undefined) click URL.
	 *
	 * @return click URL.
	 */
	protected String getClickUrl(String assetId) {
		// Resolution order: returns null if there is no parent view. An empty map gives the banner
		// URL, and an unknown asset id also gives the banner URL. A key present with a null value
		// returns null.
		if (aditionView == null) {
			return null;
		}
		if (clickUrls.isEmpty()) {
			// there are no asset level click urls - fallback to the "banner" level click url
			Log.d("AdsLogging", String.format(Locale.GERMAN, "[adview:%d] No click url for asset %s in CustomNativeAdView, using banner click url instead", aditionView.getAditionViewID(), assetIdBeingShown));
			return clickUrl;
		} else {
			// try to find the click url by asset id
			if (clickUrls.containsKey(assetId)) {
				String assetClickUrl = clickUrls.get(assetId);
				Log.d("AdsLogging", String.format(Locale.GERMAN, "[adview:%d] Clicked asset %s in CustomNativeAdView with click url: %s", aditionView.getAditionViewID(), assetIdBeingShown, assetClickUrl));
				return assetClickUrl;
			} else {
				// couldn't find the asset level click url, fallback to the "banner" level click url
				return clickUrl;
			}
		}
	}

	/**
	 * Call this method on click of individual assets.
	 *
	 * @param assetId id of the asset.
	 */
	protected void click(String assetId) throws AlreadyDestroyedException {
		aditionView.clickAsset(getClickUrl(assetId));
	}

	/**
	 * Called when an asset is being shown.
	 *
	 * @param assetId id of asset being shown
	 */
	protected void showingAsset(String assetId) {
		// When the view is already at least 50% visible, the asset is tracked here, because no
		// further visibility update may arrive.
		assetIdBeingShown = assetId;
		Log.d("AdsLogging", String.format("[adview:%d] Showing asset with id = %s and visibility = %d%% in CustomNativeAdView", aditionView.getAditionViewID(), assetIdBeingShown, visibility));

		// track asset visible signal if the view is already visible
		if (visibility >= 50) {
			trackAsset50Visible();
		}
	}

	/**
	 * Called when the loading of assets is complete.
	 */
	protected void loadingIsComplete() {
		// The listener hears onAdLoaded before the flag is set. The flag must be set before
		// fireImpression, or that call would do nothing.
		aditionView.getAdViewListener().onAdLoaded();
		isLoadingComplete = true;
		if (this.getRootView() != null) {
			Log.d("AdsLogging", String.format("[adview:%d] Loading completed for CustomNativeAdView", aditionView.getAditionViewID()));
			fireImpression();
		}
	}

	/**
	 * Build renderer.
	 */
	private void renderCustomNative(CustomNativeAdDAO customNativeAdDAO) {
		// An empty name or unknown renderer is reported to the listener without throwing. loadAd
		// still sets up trackers and ext data afterwards.
		String bannerName = customNativeAdDAO.getBannerName();

		if (bannerName.isEmpty()) {
			aditionView.getAdViewListener().onAdSDKError(AditionErrorCode.CUSTOM_NATIVE, "No banner name set");
			return;
		}

		// The renderer must be registered under this banner name before loadAd runs.
		BannerRenderer renderer = AdRenderRegistry.getInstance().getRenderer(bannerName);

		if (renderer == null) {
			aditionView.getAdViewListener().onAdSDKError(AditionErrorCode.CUSTOM_NATIVE, "No banner renderer for given banner name");
			return;
		}

		SdkBannerAPIImplementation bannerAPI = new SdkBannerAPIImplementation(this, aditionView);

		// do the actual rendering
		renderer.renderBanner(this, customNativeAdDAO.completeBannerJson, bannerAPI);

		// These two calls run only after a successful render call.
		aditionView.contentsViewReady(this);
		aditionView.getAdViewListener().onAdStartedLoading();
	}

	/**
	 * Initializes the event listeners.
	 */
	private void setupEventTrackers(CustomNativeAdDAO customNativeAdDAO) {
		// Event types other than the three impression kinds are ignored.
		for (CustomNativeEventTrackerDAO eventTracker : customNativeAdDAO.eventTrackers) {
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
	}

	/**
	 * Sends each ext key and value to the listener.
	 */
	private void sendExtData(CustomNativeAdDAO customNativeAdDAO) {
		// Each ext value is passed on as its toString form, so nested objects arrive as JSON text.
		// A key that fails to read is skipped and the rest continue.
		JSONObject ext = customNativeAdDAO.ext;
		if (ext != null) {
			Iterator<String> keys = ext.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					Object value = ext.get(key);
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
	private void triggerEvent(CustomNativeEventTrackerDAO event) {
		try {
			// Any failure, including a malformed URL, is logged and not thrown, so one bad tracker
			// does not stop the others in the loop.
			new TrackerCallTask(aditionView.getUserAgent()).execute(new URL(event.url));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Calls a tracker event.
	 *
	 * @param url the tracking URL
	 */
	private void triggerEvent(String url) {
		try {
			new TrackerCallTask(aditionView.getUserAgent()).execute(new URL(url));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void destroy() {
		// not needed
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
