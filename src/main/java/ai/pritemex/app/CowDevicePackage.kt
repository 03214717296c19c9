/*
 * Exposes CowDeviceModule to React Native through the ReactPackage interface; the package
 * contributes one native module and no view managers.
 */
package ai.pritemex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * CowDevice. Registered from MainApplication with the hand-added packages.
 */
class CowDevicePackage : ReactPackage {
    /**
     * Each call builds a new module bound to the context React Native passes in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CowDeviceModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
