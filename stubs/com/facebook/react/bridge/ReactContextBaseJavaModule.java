/* Stand-in for the React Native host (not run here): only the bridge members that the modules use. */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }

    /** Constants that JavaScript reads from the module; none by default. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
