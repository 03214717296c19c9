package ai.pritemex.app.kernel

import ai.pritemex.app.CowDeviceModule
import ai.pritemex.app.call
import ai.pritemex.app.fireNextAlarm
import ai.pritemex.app.js
import ai.pritemex.app.launch
import android.app.Notification
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CowKernelTest {
  private val app = RuntimeEnvironment.getApplication()

  @After
  fun endPython() {
    // Destroys every descendant process, which includes the python3 process that serves the
    // kernel.
    ProcessHandle.current().descendants().forEach { it.destroy() }
    // Polls every 20 ms. If the kernel never reports that it has stopped, the test hangs here.
    while (CowKernel.running) Thread.sleep(20)
  }

  /**
   * Retries up to 100 times, 100 ms apart (about 10 s), because the kernel may not be listening
   * yet. A connection failure is retried, while any HTTP status, 401 included, is returned at
   * once.
   */
  private fun status(port: Int, password: String?): Int {
    val request = Request.Builder().url("http://127.0.0.1:$port/")
    password?.let { request.header("Authorization", "Bearer $it") }
    repeat(100) {
      // The return inside runCatching leaves status itself, which works because repeat and
      // runCatching are inline.
      runCatching { return OkHttpClient().newCall(request.build()).execute().use { it.code } }
      Thread.sleep(100)
    }
    error("the kernel never answered")
  }

  private val activity = launch()

  private fun startKernel(): Map<String, Any?> {
    return call { js<CowKernelModule>("CowKernel").start(it) }.map
  }

  @Test
  fun startServesTheKernelOnlyWithItsPasswordAndKeepsItsEndpoint() {
    val endpoint = startKernel()
    val port = endpoint["port"] as Int
    val password = endpoint["password"] as String
    // The password must be exactly 48 lowercase hex characters.
    assertTrue(password.matches(Regex("[0-9a-f]{48}")))
    assertTrue(File(app.filesDir, "cow-kernel/app.py").isFile)
    assertEquals(200, status(port, password))
    assertEquals(401, status(port, null))
    // Calling start again on a running kernel must resolve the same port and password.
    assertEquals(endpoint, call { js<CowKernelModule>("CowKernel").start(it) }.map)
  }

  @Test
  fun deviceNameIsTheSetNameElseMakerAndModel() {
    val kernel = js<CowKernelModule>("CowKernel")
    // With no device_name setting, Robolectric's default maker and model give "Robolectric
    // robolectric".
    assertEquals("Robolectric robolectric", kernel.deviceName())
    Settings.Global.putString(app.contentResolver, "device_name", "Kitchen tablet")
    assertEquals("Kitchen tablet", kernel.deviceName())
  }

  /** A reminder for task t1 goes off while the kernel runs and its run of [status] is in the log. */
  private fun taskNotice(status: String, output: String): String {
    startKernel()
    // Pausing makes the app not visible, because fired reminders are posted only then.
    activity.pause()
    val at = System.currentTimeMillis() + 60_000
    val log = File(app.filesDir, ".cow/scheduler/runs.jsonl").apply { parentFile!!.mkdirs() }
    // One JSONL record for run r1 of task t1. Its started time is in seconds (at / 1000), while at
    // is in milliseconds.
    log.writeText("""{"run_id": "r1", "task_id": "t1", "started": ${at / 1000}, "status": "$status", "error": "disk full", "output": "$output"}""" + "\n")
    val reminder = Arguments.createMap().apply {
      putDouble("at", at.toDouble())
      putString("title", "Backup")
      putString("task", "t1")
      // The text used when the run failed, with {error} filled in from the run's error field.
      putString("failed", "Failed: {error}")
    }
    call { js<CowDeviceModule>("CowDevice").scheduleReminders(Arguments.createArray().apply { pushMap(reminder) }, it) }
    return fireNextAlarm(waitMs = 10_000).single().extras.getString(Notification.EXTRA_TEXT)!!
  }

  @Test
  fun reminderWithTaskReportsTheRunOutputFlattenedOrItsFailure() {
    // "\\n" in the Kotlin source is a JSON escape, so the output reads "copied", a newline, " 3
    // files  " and 300 x's. Whitespace runs collapse to one space, giving "copied 3 files " (15
    // characters). Cutting at 200 characters keeps 185 x's, and "…" is appended.
    assertEquals("copied 3 files " + "x".repeat(185) + "…", taskNotice("done", "copied\\n 3 files  " + "x".repeat(300)))
  }

  @Test
  fun reminderWithFailedTaskReportsItsError() {
    // A run with status "error" gives the failed template with {error} replaced by "disk full".
    assertEquals("Failed: disk full", taskNotice("error", ""))
  }
}
