// Stand-in for React Native's ReactApplicationContext: the context its modules share. It knows
// the current activity and the activity listeners, and keeps the events sent to JS where the JS
// side (a test, the example) reads them.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

interface JavaScriptModule

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  @Volatile
  var currentActivity: Activity? = null
    internal set

  var nativeModules: List<NativeModule> = emptyList()
    internal set
  internal val listeners = CopyOnWriteArrayList<ActivityEventListener>()

  /** Each event sent to JS, as its name and data, in order. */
  val emitted = CopyOnWriteArrayList<Pair<String, Any?>>()

  private val emitter = object : RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      emitted.add(eventName to data)
    }
  }

  fun hasActiveReactInstance() = true

  fun addActivityEventListener(listener: ActivityEventListener) {
    listeners.add(listener)
  }

  fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }

  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = type.cast(emitter)
}
