/*
 * Hands React Native a single native module for each React context and no view managers.
 */
package com.velvovia.oewaanalytics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class RNOewaAnalyticsPackage implements ReactPackage {

  /**
   * Each React context passed in gets its own module instance.
   */
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // singletonList yields a fixed one-element list, so callers get the module at index 0 and
    // cannot add to the list.
    return Collections.<NativeModule>singletonList(new RNOewaAnalyticsModule(reactContext));
  }

  /**
   * This package exposes no native views.
   */
  @Override
  public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
