/*
 * Drives CowCert.pick through the document picker the way a user would, then checks import,
 * listing, removal, cancellation and rejection. The pick helper starts the request and answers the
 * picker with a document whose bytes are registered on the content resolver. It then awaits the
 * promise, which the module settles from the activity result.
 */
package ai.pritemex.app.files

import ai.pritemex.app.JsPromise
import ai.pritemex.app.call
import ai.pritemex.app.js
import ai.pritemex.app.launch
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CowCertTest {
  private val activity = launch().get()
  private val certs = js<CowCertModule>("CowCert")
  private val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Home CA").build()
  private fun pick(bytes: ByteArray?) = pick(activity, bytes)

  @Test
  fun pickImportsPemOrDerListsAndRemoves() {
    val imported = pick(ca.certificatePem().toByteArray()).map
    assertEquals("home-ca", imported["name"])
    assertEquals("CN=Home CA", imported["subject"])
    assertEquals(false, imported["expired"])
    // The same certificate in DER form imports to the same map, and the list below still holds a
    // single entry.
    assertEquals(imported, pick(ca.certificate.encoded).map)
    assertEquals(listOf(imported), call(certs::list).list)
    // Removing a name that isn't stored resolves false; removing the stored one resolves true.
    assertEquals(false, call { certs.remove("other", it) }.value)
    assertEquals(true, call { certs.remove("home-ca", it) }.value)
    assertEquals(emptyList<Any>(), call(certs::list).list)
  }

  @Test
  fun pickCancelledResolvesNullAndNotACertificateRejects() {
    // A cancelled pick resolves null, and bytes that don't form a certificate reject.
    assertNull(pick(null).value)
    assertEquals("cert_invalid", pick("not a certificate".toByteArray()).code)
  }
}

/** JS calls CowCert.pick; the user picks a document holding [bytes], or cancels when it is null. */
fun pick(activity: Activity, bytes: ByteArray?): JsPromise {
  val certs = js<CowCertModule>("CowCert")
  val promise = JsPromise().also(certs::pick)
  val opened = shadowOf(activity).nextStartedActivityForResult
  @Suppress("DEPRECATION")
  assertEquals(Intent.ACTION_OPEN_DOCUMENT, opened.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
  // A second pick while the first picker is open rejects at once and leaves the first promise
  // pending.
  assertEquals("cert_busy", call(certs::pick).code)
  val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fhome-ca.crt")
  bytes?.let { shadowOf(activity.contentResolver).registerInputStream(document, ByteArrayInputStream(it)) }
  val result = if (bytes == null) null else Intent().setData(document)
  // The result reaches the module through the activity's result path, matched to the intent the
  // picker was started with.
  shadowOf(activity).receiveResult(opened.intent, if (bytes == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
  return promise.await()
}
