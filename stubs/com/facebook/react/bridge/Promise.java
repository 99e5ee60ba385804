/* Stand-in for the React Native host (not run here): only the bridge members that the modules use. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
