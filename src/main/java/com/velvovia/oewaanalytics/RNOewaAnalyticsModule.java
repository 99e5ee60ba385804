/*
 * Exposes an analytics session library to React Native, with every tracking call routed to the
 * single session returned for the OEWA type. The library is initialised with the application
 * context when the module is built, and JS then configures the session with init and drives it
 * through startSession, logEvent, pageView, send and terminateSession. Parameter maps from JS are
 * flattened into string-to-string maps before events are built.
 */
package com.velvovia.oewaanalytics;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import de.infonline.lib.IOLCustomEvent;
import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;

import java.util.HashMap;
import java.util.Map;

public class RNOewaAnalyticsModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public RNOewaAnalyticsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Runs at module construction, so library initialisation happens before any JS method on this
    // module can be called.
    IOLSession.init(reactContext.getApplicationContext());
  }

  @ReactMethod
  public void init(String pixelId, Boolean optOut) {
    // The privacy setting is always LIN; JS chooses only the pixel id and the opt-out flag.
    IOLSession.getSessionForType(IOLSessionType.OEWA).initIOLSession(pixelId, optOut, IOLSessionPrivacySetting.LIN);
  }

  @ReactMethod
  public void logEvent(String customEventType, String pName, String pCat, ReadableMap params) {
    IOLCustomEvent customEvent = new IOLCustomEvent(customEventType, pName, pCat, this.convertParamsMap(params));
    IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(customEvent);
  }

  @ReactMethod
  public void pageView(String state, String pName, String pRate, ReadableMap params) {
    IOLViewEvent.IOLViewEventType type;

    // Only "disappeared" and "refreshed" are matched; any other value, including "appeared" or a
    // misspelling such as "Refreshed", is logged as Appeared.
    switch (state) {
      case "disappeared":
        type = IOLViewEvent.IOLViewEventType.Disappeared;
        break;

      case "refreshed":
        type = IOLViewEvent.IOLViewEventType.Refreshed;
        break;

      default:
        type = IOLViewEvent.IOLViewEventType.Appeared;
    }

    IOLViewEvent viewEvent = new IOLViewEvent(type, pName, pRate, this.convertParamsMap(params));
    IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(viewEvent);
  }

  @ReactMethod
  public void setDebugMode(Boolean state) {
    IOLSession.setDebugModeEnabled(state);
  }

  @ReactMethod
  public void startSession() {
    IOLSession.getSessionForType(IOLSessionType.OEWA).startSession();
  }

  @ReactMethod
  public void terminateSession() {
    IOLSession.getSessionForType(IOLSessionType.OEWA).terminateSession();
  }

  @ReactMethod
  public void send() {
    // Sends the events collected by earlier logEvent and pageView calls.
    IOLSession.getSessionForType(IOLSessionType.OEWA).sendLoggedEvents();
  }

  /**
   * Copies every key with getString, so each value must be a string in JS; an empty map yields an
   * empty HashMap, and an event built from it still goes out.
   */
  private Map<String, String> convertParamsMap(ReadableMap params) {
    Map<String, String> pContentInfos = new HashMap<>();

    ReadableMapKeySetIterator iterator = params.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      pContentInfos.put(key, params.getString(key));
    }

    return pContentInfos;
  }

  @Override
  public String getName() {
    return "RNOewaAnalytics";
  }
}
