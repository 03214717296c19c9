package ai.pritemex.app.kernel

import ai.pritemex.app.call
import ai.pritemex.app.js
import ai.pritemex.app.launch
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import ai.pritemex.app.reminders.ReminderReceiver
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CowKernelTest {
  private val app = RuntimeEnvironment.getApplication()

  @After
  fun endPython() {
    ProcessHandle.current().descendants().forEach { it.destroy() }
    while (CowKernel.running) Thread.sleep(20)
  }

  private fun status(port: Int, password: String?): Int {
    val request = Request.Builder().url("http://127.0.0.1:$port/")
    password?.let { request.header("Authorization", "Bearer $it") }
    repeat(100) {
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
    assertTrue(password.matches(Regex("[0-9a-f]{48}")))
    assertTrue(File(app.filesDir, "cow-kernel/app.py").isFile)
    assertEquals(200, status(port, password))
    assertEquals(401, status(port, null))
    assertEquals(endpoint, call { js<CowKernelModule>("CowKernel").start(it) }.map)
  }

  @Test
  fun deviceNameIsTheSetNameElseMakerAndModel() {
    val kernel = js<CowKernelModule>("CowKernel")
    assertEquals("Robolectric robolectric", kernel.deviceName())
    Settings.Global.putString(app.contentResolver, "device_name", "Kitchen tablet")
    assertEquals("Kitchen tablet", kernel.deviceName())
  }

  private fun taskNotice(status: String, output: String): String {
    startKernel()
    activity.pause()
    val log = File(app.filesDir, ".cow/scheduler/runs.jsonl").apply { parentFile!!.mkdirs() }
    val started = System.currentTimeMillis() / 1000
    log.writeText("""{"run_id": "r-$status", "task_id": "t1", "started": $started, "status": "$status", "error": "disk full", "output": "$output"}""" + "\n")
    val alarm = Intent("ai.pritemex.app.REMINDER").putExtra("at", System.currentTimeMillis()).putExtra("title", "Backup")
      .putExtra("task", "t1").putExtra("failed", "Failed: {error}")
    ReminderReceiver().onReceive(app, alarm)
    val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
    repeat(200) { notices.allNotifications.firstOrNull()?.let { return it.extras.getString("android.text")!! }; Thread.sleep(50) }
    error("no notice")
  }

  @Test
  fun reminderWithTaskReportsTheRunOutputFlattenedOrItsFailure() {
    assertEquals("copied 3 files " + "x".repeat(185) + "…", taskNotice("done", "copied\\n 3 files  " + "x".repeat(300)))
  }

  @Test
  fun reminderWithFailedTaskReportsItsError() {
    assertEquals("Failed: disk full", taskNotice("error", ""))
  }
}
