// Stand-in for the web view library's RNCWebViewClient (react-native-webview), with the one member
// the app sets: sslErrorAcceptor, which decides whether a page with a TLS error may load.
package com.reactnativecommunity.webview

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

open class RNCWebViewClient : WebViewClient() {
  override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError) {
    if (sslErrorAcceptor?.invoke(error) == true) handler.proceed() else handler.cancel()
  }

  companion object {
    @JvmStatic
    @Volatile
    var sslErrorAcceptor: ((SslError) -> Boolean)? = null
  }
}
