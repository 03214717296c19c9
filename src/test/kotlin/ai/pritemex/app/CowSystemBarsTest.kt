/*
 * Launches MainActivity and checks that CowSystemBars sets the navigation bar colour of its window
 * and switches the bar icons between light and dark appearance.
 */
package ai.pritemex.app

import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CowSystemBarsTest {
  @Test
  fun setNavigationBarColoursMainActivitysBarAndIcons() {
    val window = launch().get().window
    val bars = js<CowSystemBarsModule>("CowSystemBars")
    // Colours cross as doubles of unsigned ARGB values, and the window must hold the same bits as
    // a signed int.
    bars.setNavigationBar(0xFFF5F0E6.toDouble(), true)
    assertEquals(0xFFF5F0E6.toInt(), window.navigationBarColor)
    assertTrue(WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars)
    bars.setNavigationBar(0xFF101820.toDouble(), false)
    assertEquals(0xFF101820.toInt(), window.navigationBarColor)
    assertFalse(WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars)
  }
}
