package ai.pritemex.app.files

import ai.pritemex.app.launch
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import com.facebook.react.modules.network.OkHttpClientProvider
import com.reactnativecommunity.webview.RNCWebViewClient
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trust MainApplication installs at start, for a server whose CA the user imports. */
@RunWith(RobolectricTestRunner::class)
class CowTlsTest {
  /**
   * A maximum of zero intermediate CAs lets this authority sign leaves only.
   */
  private val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Home CA").build()
  private val leaf = HeldCertificate.Builder().addSubjectAlternativeName("localhost")
    .addSubjectAlternativeName("127.0.0.1").signedBy(ca).build()
  private val server = MockWebServer().apply {
    // The server presents the leaf together with the CA certificate. The false argument is
    // useHttps's tunnelProxy flag.
    useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build().sslSocketFactory(), false)
  }

  @After
  fun stop() = server.shutdown()

  /**
   * Records whether the web view client chose to proceed. cancel does nothing, so a rejection
   * leaves proceeded false.
   */
  private class Handler : SslErrorHandler() {
    var proceeded = false

    override fun proceed() {
      proceeded = true
    }

    override fun cancel() {}
  }

  /** The web view meets an untrusted chain on [host], with [alsoError] besides. */
  private fun webViewAccepts(host: String, alsoError: Int? = null): Boolean {
    // The primary error is always SSL_UNTRUSTED on the leaf certificate, so only the host and any
    // extra error vary between probes.
    val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate(leaf.certificate), "https://$host/")
    alsoError?.let(error::addError)
    val handler = Handler()
    RNCWebViewClient().onReceivedSslError(null, handler, error)
    return handler.proceeded
  }

  /**
   * runCatching turns a failed handshake, or any other exception, into false.
   */
  private fun okHttpTrusts() = runCatching {
    OkHttpClientProvider.createClient().newCall(Request.Builder().url(server.url("/")).build()).execute().close()
  }.isSuccess

  private fun javaNetTrusts() = runCatching {
    (URL(server.url("/").toString()).openConnection() as HttpsURLConnection).responseCode
  }.isSuccess

  @Test
  fun importedCaIsTrustedByOkHttpJavaNetAndTheWebView() {
    val activity = launch().get()
    // Two responses, one for each request that should get through after the import.
    repeat(2) { server.enqueue(MockResponse()) }
    // With ||, the assertion holds only if every probe refuses.
    assertFalse(okHttpTrusts() || javaNetTrusts() || webViewAccepts("localhost"))
    pick(activity, ca.certificatePem().toByteArray())
    assertTrue(okHttpTrusts() && javaNetTrusts() && webViewAccepts("localhost"))
    // Trust is limited to the leaf's names and to an untrusted chain with no other error. A host
    // the leaf doesn't cover, or an added expiry error, must still be refused.
    assertFalse(webViewAccepts("other.example") || webViewAccepts("localhost", SslError.SSL_EXPIRED))
  }
}
