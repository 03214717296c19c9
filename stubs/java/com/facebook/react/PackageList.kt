// Stand-in for React Native's generated PackageList: the autolinked packages. Nothing is autolinked
// here, so the list starts empty; the app appends its own packages to it.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
