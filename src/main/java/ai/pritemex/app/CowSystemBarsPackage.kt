/*
 * Registers CowSystemBarsModule, which lets JS set the navigation bar colour and icon shade, as a
 * package with one native module.
 */
package ai.pritemex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * CowSystemBars — navigation-bar colours. Registered from MainApplication with the
 * hand-added packages.
 */
class CowSystemBarsPackage : ReactPackage {
    /**
     * A one-element list, built fresh on each call for the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CowSystemBarsModule(reactContext))

    /**
     * Empty because the package adds no native UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
