package ai.pritemex.app.files

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import java.io.File
import java.util.Date

/**
 * Lets the user hand PriteMex a CA certificate and make it trusted. The picker is the
 * system document picker, so the app requests no storage permission at all.
 */
class CowCertModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName() = "CowCert"

  /**
   * Promise of the one open picker, or null when none is open; pick rejects while it is set.
   */
  private var pending: Promise? = null

  private val listener =
    object : BaseActivityEventListener() {
      override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
      ) {
        // Other request codes belong to other listeners on the same activity.
        if (requestCode != PICK_CERT) return
        // No pending promise means the result was already handled, so it is ignored.
        val promise = pending ?: return
        // Cleared before any work, so a failure below still frees the picker for the next pick.
        pending = null
        // A cancelled or empty result resolves to null, not to an error.
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
          promise.resolve(null)
          return
        }

        val uri = data.data!!
        try {
          val bytes =
            context.contentResolver
              .openInputStream(uri)
              ?.use { it.readBytes() }
              ?: throw IllegalArgumentException("Cannot read the chosen file")

          // A friendly alias: the last path segment minus extension, or "ca-cert".
          val alias =
            uri.lastPathSegment
              ?.substringAfterLast('/')
              ?.substringBeforeLast('.')
              ?.takeIf { it.isNotEmpty() }
              ?: "ca-cert"

          // E.g. last segment "primary:Download/my-ca.crt" gives the alias "my-ca".
          promise.resolve(describe(CowTrustStore.import(context, bytes, alias)))
        } catch (e: Exception) {
          // Any failure, an unreadable file included, is reported to JS as cert_invalid.
          promise.reject("cert_invalid", "Not a valid X.509 certificate", e)
        }
      }
    }

  init {
    context.addActivityEventListener(listener)
  }

  /**
   * Opens the system picker for a CA certificate. Resolves to the imported certificate as
   * `{ name, subject, expires, expired }`, or `null` when the user cancels.
   */
  @ReactMethod
  fun pick(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("cert_no_activity", "No foreground activity")
      return
    }
    if (pending != null) {
      promise.reject("cert_busy", "A picker is already open")
      return
    }
    // Set before launching so onActivityResult can find it.
    pending = promise

    val intent =
      Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        // EXTRA_MIME_TYPES narrows the wildcard type; octet-stream admits files a provider reports
        // without a certificate type.
        type = "*/*"
        putExtra(
          Intent.EXTRA_MIME_TYPES,
          arrayOf("application/x-x509-ca-cert", "application/x-pem-file", "application/octet-stream"),
        )
      }
    activity.startActivityForResult(Intent.createChooser(intent, null), PICK_CERT)
  }

  /** The certificates currently trusted by PriteMex; files that cannot be read are skipped. */
  @ReactMethod
  fun list(promise: Promise) {
    try {
      val certs = Arguments.createArray()
      // An unreadable file is dropped rather than failing the whole list.
      CowTrustStore.files(context).forEach { file -> runCatching { describe(file) }.getOrNull()?.let { certs.pushMap(it) } }
      promise.resolve(certs)
    } catch (e: Exception) {
      promise.reject("cert_list_failed", e.message, e)
    }
  }

  /** Removes one certificate (by the `name` returned from [list]). */
  @ReactMethod
  fun remove(name: String, promise: Promise) {
    try {
      // Matched by base name, so JS passes the name without its extension.
      val file = CowTrustStore.files(context).firstOrNull { it.nameWithoutExtension == name }
      if (file == null) {
        promise.resolve(false)
      } else {
        // The cache is invalidated whether or not delete succeeded; JS receives delete's result.
        promise.resolve(file.delete().also { CowTrustStore.invalidate() })
      }
    } catch (e: Exception) {
      promise.reject("cert_remove_failed", e.message, e)
    }
  }

  private fun describe(file: File): WritableMap =
    Arguments.createMap().apply {
      // Only the first certificate in a file is described; if none parses, subject falls back to
      // the file name and expired is false.
      val cert = CowTrustStore.read(file).firstOrNull()
      putString("name", file.nameWithoutExtension)
      putString("subject", cert?.subjectX500Principal?.name ?: file.name)
      putString("expires", cert?.notAfter?.toString())
      putBoolean("expired", cert?.notAfter?.before(Date()) ?: false)
    }

  companion object {
    // Arbitrary, but must not collide with onActivityResult codes from libraries.
    private const val PICK_CERT = 50087
  }
}
