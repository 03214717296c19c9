// Stand-in for React Native's ReactActivity: starts the application's React host and tells it of
// the activity's resume, destruction and results. There is no JS surface to show.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

abstract class ReactActivity : Activity() {
  private val reactHost: ReactHost
    get() = (application as ReactApplication).reactHost

  protected open fun getMainComponentName(): String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactHost.start()
  }

  override fun onResume() {
    super.onResume()
    reactHost.onHostResume(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    reactHost.onHostDestroy(this)
  }

  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    reactHost.onActivityResult(this, requestCode, resultCode, data)
  }
}
