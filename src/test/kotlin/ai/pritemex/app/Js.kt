package ai.pritemex.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The JS side of a call: the Promise React Native passes, settled on any thread. */
class JsPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    settled = true
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  /** Waits for the module to settle it, running the main looper meanwhile. */
  fun await(seconds: Long = 20): JsPromise {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!settled && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    assertTrue("the promise settled", settled)
    shadowOf(Looper.getMainLooper()).idle()
    return this
  }

  val map get() = (value as ReadableMap).toHashMap()

  val list get() = (value as ReadableArray).toArrayList()
}

/** MainActivity launched as the system launches it, with the React host MainApplication made. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val reactContext: ReactApplicationContext
  get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.currentReactContext!!

/** A module as JS finds it: by its name, on the host's context. */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> js(name: String): T = reactContext.getNativeModule(name) as T

/** The next armed alarm goes off as AlarmManager fires it; the notices posted within [waitMs]. */
fun fireNextAlarm(waitMs: Long = 3_000): List<Notification> {
  val app = RuntimeEnvironment.getApplication()
  shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.first().operation!!.send()
  shadowOf(Looper.getMainLooper()).idle()
  val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
  val end = System.currentTimeMillis() + waitMs
  while (notices.allNotifications.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
  return notices.allNotifications
}

/** Calls a module method the way the bridge does, with a fresh promise, and waits for it. */
fun call(block: (JsPromise) -> Unit): JsPromise = JsPromise().also(block).await()
