/*
 * The application builds its React Native host from the autolinked packages plus its own packages.
 * On start-up it installs the app's TLS trust, and only then loads React Native.
 */
package ai.pritemex.app

import ai.pritemex.app.files.CowCertPackage
import ai.pritemex.app.files.CowDownloadsPackage
import ai.pritemex.app.files.CowTls
import ai.pritemex.app.kernel.CowKernelPackage
import ai.pritemex.app.scan.CowQrScannerPackage

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * The host is built once, on first read, and that same instance is returned afterwards.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Hand-added packages.
          add(CowKernelPackage())
          // These are appended after the autolinked packages, so they come last in the package
          // list.
          add(CowDownloadsPackage())
          add(CowCertPackage())
          add(CowQrScannerPackage())
          add(CowSystemBarsPackage())
          add(CowDevicePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()

    // Installed before React Native loads, so its network stacks use the app's trust store.
    CowTls.install(this)

    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
