package ai.pritemex.app.files

import android.content.Context
import android.util.Base64
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

// The app's TLS trust store. Trust resolves through a single live
// X509TrustManager that combines the platform's default trust managers with a
// manager anchored on the user-imported CA files. It is rebuilt (version-bumped)
// whenever the imported set changes, so a cert added mid-session takes effect on
// the next handshake. A chain passes if any member accepts it.
//
// The CA files are PEM, written by `import`, one per upload.
object CowTrustStore {

  // Where imported CA files live. One PEM file per import.
  fun dir(context: Context): File = File(context.filesDir, "ca").apply { mkdirs() }

  /**
   * Only non-empty regular files count, sorted by name so the alias order in importedManager stays
   * stable between rebuilds; an unreadable directory yields an empty list.
   */
  fun files(context: Context): List<File> =
    dir(context).listFiles { file -> file.isFile && file.length() > 0 }?.sortedBy { it.name } ?: emptyList()

  // Every X509Certificate found in a PEM file, in file order.
  fun read(file: File): List<X509Certificate> = FileInputStream(file).use { input ->
    CertificateFactory.getInstance("X.509")
      .generateCertificates(input)
      .map { it as X509Certificate }
  }

  // Save a picked certificate as PEM and return the file it landed in.
  // Throws when the bytes are not a readable certificate.
  fun import(context: Context, bytes: ByteArray, baseName: String): File {
    val certificates = CertificateFactory.getInstance("X.509")
      .generateCertificates(ByteArrayInputStream(bytes))
    // Checked before anything is written, so input without a certificate leaves the directory
    // untouched.
    if (certificates.isEmpty()) throw IllegalArgumentException("No certificate found")

    // Every character outside letters, digits, dot, underscore and dash becomes "_", so "my
    // ca/root" becomes "my_ca_root.pem"; importing the same name again overwrites the earlier
    // file.
    val safe = baseName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "ca-cert" }
    val target = File(dir(context), if (safe.endsWith(".pem")) safe else "$safe.pem")

    val pem = StringBuilder()
    for (certificate in certificates) {
      pem.append("-----BEGIN CERTIFICATE-----\n")
      // Each certificate is written as its DER bytes in Base64, split into 64-character lines
      // between the PEM markers.
      pem.append(Base64.encodeToString(certificate.encoded, Base64.NO_WRAP).chunked(64).joinToString("\n"))
      pem.append("\n-----END CERTIFICATE-----\n")
    }
    target.writeText(pem.toString())
    // Bumped after the write, so the next handshake rebuilds from a directory that already holds
    // the new file.
    invalidate()
    return target
  }

  // Bump the version so the live trust manager rebuilds its set of anchors
  // on its next use.
  private val version = AtomicInteger()
  fun invalidate() {
    version.incrementAndGet()
  }

  // The stock trust managers, combined with the imported custom anchors.
  private fun managers(context: Context): List<X509TrustManager> {
    val all = ArrayList<X509TrustManager>()

    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?) // null -> the platform's default trust store.
    factory.trustManagers.filterIsInstance<X509TrustManager>().forEach { all.add(it) }

    importedManager(context)?.let { all.add(it) }
    return all
  }

  // A trust manager whose only anchors are the imported custom certs, or null
  // when there are none.
  private fun importedManager(context: Context): X509TrustManager? {
    // A file that fails to parse adds no anchors, and the other files still load.
    val anchors = files(context).flatMap { runCatching { read(it) }.getOrElse { emptyList() } }
    if (anchors.isEmpty()) return null

    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
    keyStore.load(null, null)
    // Aliases number certificates across all files, so files holding 2 and 1 certificates give
    // cow-ca-0, cow-ca-1 and cow-ca-2.
    anchors.forEachIndexed { i, certificate -> keyStore.setCertificateEntry("cow-ca-$i", certificate) }

    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(keyStore)
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
  }

  // A trust manager over several members. Passes if ANY member accepts.
  private class Combined(private val all: List<X509TrustManager>) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
      all.firstOrNull { runCatching { it.checkClientTrusted(chain, authType); true }.getOrDefault(false) }
        ?.run { } ?: throw java.security.cert.CertificateException("No trust manager accepted the client chain")

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
      // The stock managers are tried before the imported one. If all reject, the last member's
      // exception is rethrown, so the caller sees a concrete reason.
      var lastError: Exception? = null
      for (trustManager in all) {
        try {
          trustManager.checkServerTrusted(chain, authType)
          return
        } catch (e: Exception) {
          lastError = e
        }
      }
      throw lastError ?: java.security.cert.CertificateException("No trust manager accepted the server chain")
    }

    /**
     * The union of every member's issuers.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> =
      all.flatMap { it.acceptedIssuers.toList() }.toTypedArray()
  }

  // A combined trust manager that is rebuilt whenever `version` has advanced
  // since the last build — clients built once still see both the default
  // trust store and any custom cert imported after they were constructed.
  private class Live(private val context: Context) : X509TrustManager {
    @Volatile private var built: Pair<Int, Combined>? = null

    private fun current(): Combined {
      // The version is read before building, so an import during a build is picked up by a later
      // rebuild.
      val latest = version.get()
      // Reading the CA directory and the platform store happens only after the version has moved.
      built?.let { if (it.first == latest) return it.second }
      return Combined(managers(context)).also { built = latest to it }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
      current().checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
      current().checkServerTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = current().acceptedIssuers
  }

  @Volatile private var live: Live? = null

  private fun trustManager(context: Context): X509TrustManager =
    live ?: synchronized(this) { live ?: Live(context.applicationContext).also { live = it } }

  // A factory that trusts the normal stock anchors PLUS every imported CA file.
  fun socketFactory(context: Context): SSLSocketFactory {
    val ctx = SSLContext.getInstance("TLS")
    ctx.init(null, arrayOf<TrustManager>(trustManager(context)), null)
    return ctx.socketFactory
  }

  // Whether an imported custom CA accepts the leaf certificate, trying the
  // leaf's own key algorithm, then RSA and EC.
  fun accepts(context: Context, leaf: X509Certificate?): Boolean {
    if (leaf == null) return false
    val manager = importedManager(context) ?: return false
    // Only the leaf is checked against the imported anchors. Several authType values are tried,
    // and any success counts.
    return listOf(leaf.publicKey.algorithm, "RSA", "EC").any {
      runCatching { manager.checkServerTrusted(arrayOf(leaf), it); true }.getOrDefault(false)
    }
  }

  // An OkHttpClient from React Native's default client builder that installs
  // the SAME stock+imported trust.
  fun okHttpClient(context: Context): OkHttpClient {
    val manager = trustManager(context)
    val ctx = SSLContext.getInstance("TLS")
    ctx.init(null, arrayOf<TrustManager>(manager), null)

    val builder = OkHttpClientProvider.createClientBuilder(context)
    // OkHttp gets the same manager instance that backs the socket factory.
    builder.sslSocketFactory(ctx.socketFactory, manager)
    builder.retryOnConnectionFailure(true)
    return builder.build()
  }
}
