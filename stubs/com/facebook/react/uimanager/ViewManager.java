/* Stand-in for the React Native host (not run here): only the bridge members that the modules use. */
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
