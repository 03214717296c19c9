// Stand-in for React Native's OkHttpClientProvider: keeps the factory the app sets and builds
// React Native's client with it.
package com.facebook.react.modules.network

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

fun interface OkHttpClientFactory {
  fun createNewNetworkModuleClient(): OkHttpClient
}

object OkHttpClientProvider {
  @Volatile
  private var factory: OkHttpClientFactory? = null

  @JvmStatic
  fun setOkHttpClientFactory(factory: OkHttpClientFactory) {
    this.factory = factory
  }

  @JvmStatic
  fun createClient(): OkHttpClient =
    factory?.createNewNetworkModuleClient() ?: OkHttpClient.Builder().build()

  // React Native's builder: no timeouts.
  @JvmStatic
  fun createClientBuilder(@Suppress("UNUSED_PARAMETER") context: Context): OkHttpClient.Builder =
    OkHttpClient.Builder()
      .connectTimeout(0, TimeUnit.MILLISECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .writeTimeout(0, TimeUnit.MILLISECONDS)
}
