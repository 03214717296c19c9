package ai.pritemex.app

import androidx.core.view.WindowInsetsControllerCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Sets the navigation bar colour and icon appearance from JS.
 */
class CowSystemBarsModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName() = "CowSystemBars"

  /** color — the nav-bar ARGB colour, truncated to an Int before it is applied. */
  @ReactMethod
  fun setNavigationBar(color: Double, darkIcons: Boolean) {
    // With no foreground activity the call is dropped silently and JS gets no error.
    val activity = reactApplicationContext.currentActivity ?: return
    // Window changes must happen on the UI thread, and @ReactMethod calls arrive off it.
    activity.runOnUiThread {
      val window = activity.window
      window.navigationBarColor = color.toLong().toInt()
      WindowInsetsControllerCompat(window, window.decorView).apply {
        // true → dark glyphs/icons (a light bar); false → light ones (a dark bar).
        isAppearanceLightNavigationBars = darkIcons
      }
    }
  }
}
