package ai.pritemex.app.files

import android.content.Context
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.util.Log

import com.facebook.react.modules.network.OkHttpClientProvider
import com.reactnativecommunity.webview.RNCWebViewClient

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection

import okhttp3.internal.tls.OkHostnameVerifier

/**
 * Makes the app's network stacks (OkHttp, java.net and the WebView) trust the certificates
 * in [CowTrustStore].
 *
 * In the WebView only an untrusted-chain error can be overridden, and only when the trust
 * store accepts the leaf certificate and that certificate is valid for the page's host.
 */
object CowTls {
    private const val TAG = "CowTls"

    // Every SslError other than SSL_UNTRUSTED; any of them keeps the error fatal.
    private val FATAL_ERRORS = intArrayOf(
        SslError.SSL_IDMISMATCH,
        SslError.SSL_DATE_INVALID,
        SslError.SSL_EXPIRED,
        SslError.SSL_NOTYETVALID,
        SslError.SSL_INVALID,
    )

    /**
     * The application context is used so the installed hooks never hold an activity.
     */
    fun install(context: Context) {
        val app = context.applicationContext
        installOkHttp(app)
        installJavaNet(app)
        installWebView(app)
    }

    /** React Native's OkHttp clients are built with the app's trust store. */
    private fun installOkHttp(app: Context) {
        // The factory runs for each client React Native builds, so every such client gets the
        // app's trust store.
        OkHttpClientProvider.setOkHttpClientFactory { CowTrustStore.okHttpClient(app) }
    }

    /** HttpsURLConnection defaults to the app's trust store too; a failure is only logged. */
    private fun installJavaNet(app: Context) {
        // A failure here is caught so the WebView hook below is still installed.
        runCatching {
            HttpsURLConnection.setDefaultSSLSocketFactory(CowTrustStore.socketFactory(app))
        }.onFailure { Log.w(TAG, "Cannot set the java.net socket factory: ${it.message}") }
    }

    private fun installWebView(app: Context) {
        runCatching {
            // Any failure while setting the acceptor is logged, not thrown, so app start
            // continues.
            RNCWebViewClient.sslErrorAcceptor = { error ->
                val tolerated = onlyUntrusted(error) && accepts(app, error)
                if (!tolerated) {
                    Log.w(TAG, "Rejected ${error.url}: ${error.primaryError}")
                }
                tolerated
            }
        }.onFailure { Log.w(TAG, "Cannot hook the WebView: ${it.message}") }
    }

    /** True only when the chain is untrusted and no other error is present. */
    private fun onlyUntrusted(error: SslError): Boolean =
        error.hasError(SslError.SSL_UNTRUSTED) &&
            FATAL_ERRORS.none(error::hasError)

    /**
     * Accepts the leaf only if [CowTrustStore.accepts] it and [OkHostnameVerifier] finds it
     * valid for the page's host.
     */
    private fun accepts(app: Context, error: SslError): Boolean {
        // Without a leaf certificate or a host, the error stands.
        val leaf = leafOf(error) ?: return false
        val host = error.url?.let(Uri::parse)?.host ?: return false
        // Both checks must pass; a trusted certificate issued for another host is still rejected.
        return CowTrustStore.accepts(app, leaf) && OkHostnameVerifier.verify(host, leaf)
    }

    /**
     * The WebView hands an SslCertificate; below SDK 29 the X509Certificate is rebuilt from
     * its saved state.
     */
    private fun leafOf(error: SslError): X509Certificate? = runCatching {
        // Any parse failure yields null through getOrNull, so the error stays fatal.
        error.certificate?.let { cert ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                SslCertificate.saveState(cert)?.getByteArray("x509-certificate")
                    ?.let { CertificateFactory.getInstance("X.509")
                        .generateCertificate(ByteArrayInputStream(it)) as X509Certificate }
            } else {
                // From SDK 29 the X509Certificate is available directly.
                cert.x509Certificate
            }
        }
    }.getOrNull()
}
