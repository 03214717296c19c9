package ai.pritemex.app.scan

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Scans a QR code with the camera scanner of zxing-android-embedded and hands JS its text.
 */
class CowQrScannerModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  override fun getName() = "CowQrScanner"

  /**
   * Promise of the one open scanner, or null when none is open; scan rejects while it is set.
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
        if (requestCode != SCAN_QR) return
        val promise = pending ?: return
        pending = null
        // A cancelled scan has no contents and resolves to null.
        promise.resolve(ScanIntentResult.parseActivityResult(resultCode, data).contents)
      }
    }

  init {
    context.addActivityEventListener(listener)
  }

  /** Opens the camera scanner. Resolves to the decoded text, or `null` when the user cancels. */
  @ReactMethod
  fun scan(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("scan_no_activity", "No foreground activity")
      return
    }
    if (pending != null) {
      promise.reject("scan_busy", "A scanner is already open")
      return
    }
    pending = promise
    val intent = ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).createScanIntent(activity)
    activity.startActivityForResult(intent, SCAN_QR)
  }

  companion object {
    // Apart from CowCertModule's PICK_CERT, so each listener only takes its own results.
    private const val SCAN_QR = 50088
  }
}
