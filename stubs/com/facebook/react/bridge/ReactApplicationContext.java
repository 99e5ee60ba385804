/* Stand-in for the React Native host (not run here): only the bridge members that the modules use. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** Wraps the app's real Context; JavaScript modules print each call as a JS event. */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return (T) Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                (proxy, method, args) -> {
                    // Calls are only printed here; the real context forwards them to JavaScript
                    // over the bridge.
                    System.out.println("JS " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
    }
}
