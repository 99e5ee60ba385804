/*
 * Exposes one React Native method that reads a value by key from the app's default shared
 * preferences and resolves it to JavaScript through a promise.
 */
package com.renvavex

import android.preference.PreferenceManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RenvaVexModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private var preferencesPromise: Promise? = null

    companion object {
        private const val LOAD_PREFERENCES_ACTIVITY_CODE: Int = 100
        private const val CONSENT_CHANGED_EVENT = "CONSENT_CHANGED_EVENT"
    }

    /**
     * JavaScript reaches this module under this name through NativeModules.
     */
    override fun getName() = "RenvaVex"

    @ReactMethod
    fun getTCFValue(key: String, promise: Promise) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(reactContext)

        // A key that is absent yields null, so the promise resolves with null rather than being
        // rejected.
        val tcfValue = preferences.all[key]
        promise.resolve(tcfValue)
    }
}
