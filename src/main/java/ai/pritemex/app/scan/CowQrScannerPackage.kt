/*
 * Hands the React host the CowQrScanner module, which JS reaches by that name to scan a QR code;
 * the package offers no view managers.
 */
package ai.pritemex.app.scan

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CowQrScannerPackage : ReactPackage {
  /**
   * One CowQrScannerModule per React context; it registers its own activity listener.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(CowQrScannerModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
