/*
 * Registers the RenvaVex native module with React Native and supplies no view managers.
 */
package com.renvavex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RenvaVexPackage : ReactPackage {

    /**
     * A new module bound to the given context is built each time React Native asks for modules.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(RenvaVexModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
