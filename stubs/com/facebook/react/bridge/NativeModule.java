/* Stand-in for the React Native host (not run here): only the bridge members that the modules use. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called when the JS bridge is destroyed or reloaded. */
    void onCatalystInstanceDestroy();
}
