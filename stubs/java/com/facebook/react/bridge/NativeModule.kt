// Stand-in for React Native's NativeModule, ReactContextBaseJavaModule and ReactMethod: a module JS
// reaches by its name, and the marks on the methods JS may call.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
  protected val reactApplicationContext: ReactApplicationContext
    get() = context

  open fun getConstants(): Map<String, Any>? = null

  override fun invalidate() {}
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)
