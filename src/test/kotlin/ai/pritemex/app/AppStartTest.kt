/*
 * Launches MainActivity and checks that the React context MainApplication builds finds each of six
 * modules under its own name, with MainActivity as its current activity.
 */
package ai.pritemex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startCreatesEveryModuleWithMainActivityCurrent() {
    val activity = launch().get()
    val names = listOf("CowKernel", "CowDownloads", "CowCert", "CowQrScanner", "CowSystemBars", "CowDevice")
    assertEquals(names, names.filter { reactContext.getNativeModule(it)?.getName() == it })
    assertSame(activity, reactContext.currentActivity)
  }
}
