/*
 * Checks that CowQrScanner's scan opens zxing's CaptureActivity limited to QR codes, refuses a
 * second scan while the first is open, and resolves with the decoded text, or null when cancelled.
 * scan drives one round: it starts the JS call and checks the intent that was started. Then it
 * builds the screen from that intent and confirms the busy rejection. Last, it feeds the result
 * back to the launched activity and awaits the first promise.
 */
package ai.pritemex.app.scan

import ai.pritemex.app.JsPromise
import ai.pritemex.app.call
import ai.pritemex.app.js
import ai.pritemex.app.launch
import android.app.Activity
import android.content.Intent
import com.google.zxing.client.android.Intents
import com.google.zxing.client.android.R
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CowQrScannerTest {
  private val activity = launch().get()
  private val scanner = js<CowQrScannerModule>("CowQrScanner")

  /** JS calls scan; the scanner screen opens, then answers with [result]. */
  private fun scan(resultCode: Int, result: Intent?): JsPromise {
    // The promise stays pending until the scanner screen returns its result.
    val promise = JsPromise().also(scanner::scan)
    val opened = shadowOf(activity).nextStartedActivityForResult
    assertEquals(CaptureActivity::class.java.name, opened.intent.component!!.className)
    assertEquals("QR_CODE", opened.intent.getStringExtra(Intents.Scan.FORMATS))
    // Building the screen from the same intent proves that its layout inflates with the barcode
    // view.
    val screen = Robolectric.buildActivity(CaptureActivity::class.java, opened.intent).setup().get()
    assertNotNull(screen.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner))
    // A scan made while the first is still open is rejected with code "scan_busy".
    assertEquals("scan_busy", call(scanner::scan).code)
    // The result arrives through the activity's onActivityResult, which passes it to the React
    // context's listeners.
    shadowOf(activity).receiveResult(opened.intent, resultCode, result)
    return promise.await()
  }

  @Test
  fun scanResolvesTheDecodedText() {
    assertEquals("wifi:home", scan(Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "wifi:home")).value)
  }

  @Test
  fun cancelledScanResolvesNull() {
    // A cancelled scan with no result intent resolves null rather than rejecting.
    assertNull(scan(Activity.RESULT_CANCELED, null).value)
  }
}
