/*
 * A React Native module named "CowKernel" that lets JavaScript start the kernel and read a device
 * name. `start` runs on one shared single-thread executor, so the blocking setup stays off the
 * calling thread and overlapping calls are handled one after another. The promise then receives
 * `{port, password}`. `deviceName` returns a value directly, chosen by `friendlyDeviceName` from
 * system settings and properties.
 */
package ai.pritemex.app.kernel

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CowKernelModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName() = "CowKernel"

    @ReactMethod
    fun start(promise: Promise) {
        // The executor lives in the companion object, so every instance of the module shares the
        // same thread and queue.
        starter.execute {
            try {
                val endpoint = CowKernel.start(reactApplicationContext.applicationContext)
                val result = Arguments.createMap().apply {
                    putInt("port", endpoint.port)
                    putString("password", endpoint.password)
                }
                promise.resolve(result)
            } catch (error: Exception) {
                // Only Exceptions reject the promise; an Error thrown during start is not caught
                // here.
                promise.reject("kernel_start_failed", error.message, error)
            }
        }
    }

    /**
     * This method is synchronous, so the name is returned straight to JavaScript without a
     * promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun deviceName(): String = friendlyDeviceName(reactApplicationContext.applicationContext)

    private companion object {
        val starter: ExecutorService = Executors.newSingleThreadExecutor()
    }
}

/**
 * A human-friendly device name: the first non-empty name from the Bluetooth name,
 * persist.sys.device_name, the device_name setting or ro.product.marketname that differs
 * from the model, otherwise "Manufacturer Model".
 */
fun friendlyDeviceName(context: Context): String {
    val cr = context.contentResolver
    // Each source is a lambda, so sources are read lazily and reading stops at the first one
    // accepted.
    val candidates = sequenceOf(
        { Settings.Secure.getString(cr, "bluetooth_name") },
        { systemProperty("persist.sys.device_name") },
        { Settings.Global.getString(cr, "device_name") },
        { systemProperty("ro.product.marketname") },
    )
    val model = Build.MODEL.orEmpty()
    // `runCatching` turns a failing read, such as a reflection failure, into an empty string so
    // the next source is tried; a name equal to the model, ignoring case, is skipped.
    candidates.map { read -> runCatching { read() }.getOrNull()?.trim().orEmpty() }
        .firstOrNull { it.isNotEmpty() && !it.equals(model, ignoreCase = true) }
        ?.let { return it }
    // Example: manufacturer "maker" and model "X1" give "Maker X1"; an empty part is dropped
    // rather than leaving a stray space.
    val manufacturer = Build.MANUFACTURER.orEmpty()
        .replaceFirstChar { it.uppercase(Locale.ROOT) }
    return listOf(manufacturer, model).filter { it.isNotEmpty() }.joinToString(" ")
}

/**
 * Calls the hidden `SystemProperties.get(String)` through reflection; any exception it throws
 * reaches the caller's `runCatching`.
 */
@Suppress("PrivateApi")
private fun systemProperty(key: String): String? =
    Class.forName("android.os.SystemProperties")
        .getMethod("get", String::class.java)
        .invoke(null, key) as? String
