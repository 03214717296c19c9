package ai.pritemex.app

import ai.pritemex.app.kernel.CowKernelModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric starts MainApplication as the manifest names it and launches MainActivity;
 * then the JS side is played through the React host: every module's name, the device's status and
 * its name.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    launch()
    println("Modules: " + reactContext.nativeModules.joinToString { it.getName() })
    println("CowDevice.deviceStatus: " + call { js<CowDeviceModule>("CowDevice").deviceStatus(it) }.map)
    println("CowKernel.deviceName: " + js<CowKernelModule>("CowKernel").deviceName())
  }
}
