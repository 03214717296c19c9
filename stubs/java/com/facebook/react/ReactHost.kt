// Stand-in for React Native's ReactHost. It does the host's part and no more: one
// ReactApplicationContext, whose current activity is the React activity from its resume until it
// is destroyed, the modules of every package created once, and activity results handed to the
// context's listeners. JS does not run here: a caller (a test, the example) looks a module up by
// its name and calls its methods.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    check(ReactNativeApplicationEntryPoint.loaded) { "React Native is not loaded" }
    val reactContext = ReactApplicationContext(context)
    currentReactContext = reactContext
    reactContext.nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    currentReactContext?.let { if (it.currentActivity === activity) it.currentActivity = null }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.listeners?.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }
}
