// Stand-in for React Native's Promise: how a module settles a JS call. The caller supplies it.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
