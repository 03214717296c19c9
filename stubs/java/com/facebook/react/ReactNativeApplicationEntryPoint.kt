// Stand-in for React Native's ReactNativeApplicationEntryPoint: loading React Native. There is no
// native library to load on this JVM; the host only checks that the application did load it.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    loaded = true
  }
}
