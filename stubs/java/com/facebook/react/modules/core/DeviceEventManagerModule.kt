// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter is the JS module
// that carries native events to the JS side.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
