/*
 * Bridges a proximity SDK to React Native by turning its Android broadcasts into JS device events.
 * JS first calls initWithToken, which starts the SDK and registers one receiver for seven
 * broadcast actions; each broadcast that has extras is re-emitted under its action name. The same
 * names are exported through getConstants so JS subscribes with exactly the strings that are
 * emitted. The receiverRegistered flag is shared by init, terminate and bridge teardown so that
 * the receiver is unregistered at most once per registration.
 */
package com.velvovia.cyrevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

import com.cyrevik.proximitysdk.ProximityService;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class RNCyreVikModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

  // Forwards SDK broadcasts to JS as device events, using the action name as event name
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts with no extras are dropped, so JS never gets an event without a payload; a
      // present but empty Bundle is still forwarded.
      if (intent.getExtras() == null) {
        return;
      }
      // Each case emits the same constant it matched, so the JS event name always equals the
      // broadcast action; an action outside these seven emits nothing.
      switch (intent.getAction()) {
        case BeaconServiceRegionEnter:
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(BeaconServiceRegionEnter, intent.getExtras().toString());
          break;
        case BeaconServiceRegionExit:
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(BeaconServiceRegionExit, intent.getExtras().toString());
          break;
        case BeaconServiceRegionUpdate:
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(BeaconServiceRegionUpdate, intent.getExtras().toString());
          break;
        case CampaignNotification:
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(CampaignNotification, intent.getExtras().toString());
          break;
        case CampaignConversion:
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(CampaignConversion, intent.getExtras().toString());
          break;
        case GeofenceServiceRegionEnter:
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(GeofenceServiceRegionEnter, intent.getExtras().toString());
          break;
        case GeofenceServiceRegionExit:
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(GeofenceServiceRegionExit, intent.getExtras().toString());
          break;
      }
    }
  };

  @ReactMethod
  public void terminate () {
    // The SDK is stopped before forwarding ends; if terminate is called before initWithToken, the
    // flag is false and only the SDK call runs.
    ProximityService.terminate(getReactApplicationContext().getApplicationContext());
    unregisterReceiver();
  }

  @ReactMethod
  public void initWithToken(String token) {
    // The application context is handed to the SDK instead of the React context, so the SDK is not
    // tied to the React context's lifetime.
    ProximityService.init(getReactApplicationContext().getApplicationContext(), token);

    // The one receiver instance is registered once per action, which lets a single
    // unregisterReceiver call in unregisterReceiver remove all seven registrations together.
    getReactApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter(BeaconServiceRegionEnter));
    getReactApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter(BeaconServiceRegionUpdate));
    getReactApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter(BeaconServiceRegionExit));
    getReactApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter(GeofenceServiceRegionEnter));
    getReactApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter(GeofenceServiceRegionExit));
    getReactApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter(CampaignNotification));
    getReactApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter(CampaignConversion));
    // Set only after every registration succeeds; unregisterReceiver relies on it because Android
    // throws IllegalArgumentException when unregistering a receiver that is not registered.
    receiverRegistered = true;
  }

  // Stops forwarding, so that a destroyed or reloaded bridge doesn't keep this module and its context
  private void unregisterReceiver() {
    if (receiverRegistered) {
      getReactApplicationContext().unregisterReceiver(mMessageReceiver);
      receiverRegistered = false;
    }
  }

  /**
   * These strings serve three roles at once: broadcast actions for the IntentFilters, JS event
   * names in emit, and keys and values in getConstants.
   */
  private static final String CampaignConversion = "CampaignConversion";
  private static final String CampaignNotification = "CampaignNotification";
  private static final String GeofenceServiceRegionEnter = "GeofenceServiceRegionEnter";
  private static final String GeofenceServiceRegionExit = "GeofenceServiceRegionExit";
  private static final String BeaconServiceRegionEnter = "BeaconServiceRegionEnter";
  private static final String BeaconServiceRegionExit = "BeaconServiceRegionExit";
  private static final String BeaconServiceRegionUpdate = "BeaconServiceRegionUpdate";

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    // Each name maps to itself, so JS code reads, for example, RNCyreVik.CampaignConversion as
    // "CampaignConversion" and subscribes with that value.
    constants.put(BeaconServiceRegionEnter, BeaconServiceRegionEnter);
    constants.put(BeaconServiceRegionExit, BeaconServiceRegionExit);
    constants.put(BeaconServiceRegionUpdate, BeaconServiceRegionUpdate);
    constants.put(GeofenceServiceRegionEnter, GeofenceServiceRegionEnter);
    constants.put(GeofenceServiceRegionExit, GeofenceServiceRegionExit);
    constants.put(CampaignConversion, CampaignConversion);
    constants.put(CampaignNotification, CampaignNotification);
    return constants;
  }

  private final ReactApplicationContext reactContext;
  /**
   * True from a completed initWithToken until the next unregisterReceiver; starts false, so
   * teardown before init does nothing.
   */
  private boolean receiverRegistered;

  public RNCyreVikModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  /**
   * The host lifecycle callbacks do nothing; the receiver's lifetime is governed only by
   * initWithToken, terminate and bridge destruction.
   */
  @Override
  public void onHostResume() {

  }

  @Override
  public void onHostPause() {

  }

  @Override
  public void onHostDestroy() {

  }

  @Override
  public void onCatalystInstanceDestroy() {
    // Runs when the bridge is torn down, for example on reload, so forwarding ends even when JS
    // never called terminate.
    unregisterReceiver();
  }

  @Override
  public String getName() {
    // JS finds this module under this name in NativeModules.
    return "RNCyreVik";
  }

}
