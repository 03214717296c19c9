/*
 * Runs CowDownloads against a local MockWebServer and a SystemProvider serving MediaStore
 * downloads. It covers saving to Downloads with progress, resuming a cut download, HTTP errors,
 * and opening and sharing through the app's FileProvider authorities. It also covers update
 * installs checked by SHA-512, the unknown-sources page, market links, and taking files shared
 * into MainActivity. Each test launches MainActivity first so the module exists, and call runs the
 * main looper until the module settles its promise.
 */
package ai.pritemex.app.files

import ai.pritemex.app.SystemProvider
import ai.pritemex.app.call
import ai.pritemex.app.js
import ai.pritemex.app.launch
import ai.pritemex.app.reactContext
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CowDownloadsTest {
  /**
   * The controller is kept so a test can deliver a new intent to the running activity.
   */
  private val main = launch()
  private val activity = main.get()
  private val app = RuntimeEnvironment.getApplication()
  private val downloads = js<CowDownloadsModule>("CowDownloads")
  /**
   * Port 0 lets the system pick a free port on the loopback address, and url builds addresses on
   * it.
   */
  private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
  private val media = SystemProvider.install(MediaStore.AUTHORITY)
  /**
   * 18 characters repeated 5,000 times gives a 90,000-byte ASCII body, so loaded and total read
   * 90000.0 in the last progress event.
   */
  private val report = "quarterly figures ".repeat(5_000)

  init {
    // FileProvider keeps its roots for the process; each Robolectric test is a new app in new folders.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  @After
  fun stop() = server.shutdown()

  private fun url(path: String = "/report.pdf") = server.url(path).toString()

  /**
   * Each saved row must be finished with is_pending 0, and its content is read from the file the
   * provider keeps for that row's uri.
   */
  private fun savedCopies(): List<String> =
    app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf("_id", "is_pending"), null, null, null)!!
      .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) to c.getInt(1) else null }.toList() }
      .map { (id, pending) -> assertEquals(0, pending); media.file(Uri.parse("content://media/external/downloads/$id")).readText() }

  @Test
  fun saveKeepsACopyInDownloadsWithProgressThenIsPresent() {
    server.enqueue(MockResponse().setBody(report).setHeader("ETag", "\"v1\""))
    // The second request gets 304 Not Modified, which save reports as present, and no second copy
    // appears.
    server.enqueue(MockResponse().setResponseCode(304))
    assertEquals("downloads", call { downloads.save(url(), "Q3 report.pdf", "doc-7", it) }.value)
    val progress = reactContext.emitted.filter { it.first == "cowDownloadProgress" }.map { (it.second as ReadableMap).toHashMap() }
    assertEquals(mapOf("id" to "doc-7", "loaded" to report.length.toDouble(), "total" to report.length.toDouble()), progress.last())
    assertEquals("present", call { downloads.save(url(), "Q3 report.pdf", "doc-7", it) }.value)
    assertEquals(listOf(report), savedCopies())
  }

  @Test
  fun saveResumesAnInterruptedDownloadFromItsPartial() {
    // Requests without Range get the full body with ETag v1, but the connection drops mid-body;
    // requests with Range get the rest of the body from that offset.
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
          ?: return MockResponse().setBody(report).setHeader("ETag", "\"v1\"").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        assertEquals("\"v1\"", request.getHeader("If-Range"))
        // For a Range of bytes=4096- this answers 206 with Content-Range bytes 4096-89999/90000.
        return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-${report.length - 1}/${report.length}")
          .setBody(report.substring(from))
      }
    }
    // The cut transfer rejects and leaves a partial file, which the next save resumes from.
    assertEquals("download_failed", call { downloads.save(url(), "report.pdf", "doc-8", it) }.code)
    assertEquals("downloads", call { downloads.save(url(), "report.pdf", "doc-8", it) }.value)
    server.takeRequest()
    // The second request resumes from a positive offset; bytes=0- would fail this pattern.
    assertTrue(server.takeRequest().getHeader("Range")!!.matches(Regex("bytes=[1-9][0-9]*-")))
    // Only one finished copy exists, and it holds the whole report.
    assertEquals(listOf(report), savedCopies())
  }

  @Test
  fun saveRejectsAnHttpError() {
    server.enqueue(MockResponse().setResponseCode(404))
    assertEquals("download_failed", call { downloads.save(url(), "report.pdf", "doc-9", it) }.code)
  }

  @Test
  fun openStartsAViewerChooserWithTheFilesProviderUri() {
    server.enqueue(MockResponse().setBody(report))
    assertEquals("opened", call { downloads.open(url(), "report.pdf", "doc-10", it) }.value)
    @Suppress("DEPRECATION")
    val view = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    // The viewer gets a content uri from the files authority, typed application/pdf for a .pdf
    // name.
    assertEquals(listOf(Intent.ACTION_VIEW, "ai.pritemex.app.files", "application/pdf"), listOf(view.action, view.data!!.authority, view.type))
    assertEquals(report, app.contentResolver.openInputStream(view.data!!)!!.reader().use { it.readText() })
  }

  /**
   * 15 characters repeated 100 times gives 1,500 bytes; their SHA-512 in Base64 is the digest
   * installUpdate checks.
   */
  private val apk = "PK update bytes".repeat(100)
  private val digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(apk.toByteArray()))
  private fun updateFiles() = File(app.cacheDir, "downloads").list().orEmpty().toList()

  @Test
  fun installUpdateStartsTheInstallerOnlyForTheRightDigestAndWhenAllowed() {
    repeat(2) { server.enqueue(MockResponse().setBody(apk).setHeader("ETag", "\"u1\"")) }
    // Without permission to request installs, the call resolves blocked rather than rejecting.
    assertEquals("blocked", call { downloads.installUpdate(url("/app.apk"), "app.apk", digest, it) }.value)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installing", call { downloads.installUpdate(url("/app.apk"), "app.apk", digest, it) }.value)
    // Only one request reaches the server across both calls, so the second enqueued response is
    // left for the wrong-digest call below.
    assertEquals(1, server.requestCount)
    val install = shadowOf(activity).nextStartedActivity
    assertEquals(listOf(Intent.ACTION_VIEW, "ai.pritemex.app.files", "application/vnd.android.package-archive"),
      listOf(install.action, install.data!!.authority, install.type))
    // Two files stay in the cache's downloads folder until dropUpdate clears them.
    assertEquals(2, updateFiles().size)
    call(downloads::dropUpdate)
    assertEquals(emptyList<String>(), updateFiles())
    // A digest that doesn't match rejects with corrupt and leaves no file behind.
    assertEquals("corrupt", call { downloads.installUpdate(url("/app.apk"), "app.apk", "d3Jvbmc=", it) }.code)
    assertEquals(emptyList<String>(), updateFiles())
  }

  @Test
  fun allowInstallsOpensThisAppsUnknownSourcesPage() {
    call(downloads::allowInstalls)
    val settings = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:ai.pritemex.app", settings.action to settings.dataString)
  }

  @Test
  fun openMarketUsesTheGivenStoreElseAnyElseRejects() {
    shadowOf(app).checkActivities(true)
    // With activity checks on and no market handler registered, the call rejects.
    assertEquals("no_market", call { downloads.openMarket("com.android.vending", it) }.code)
    val store = ComponentName("com.android.vending", "com.android.vending.Details")
    shadowOf(app.packageManager).addActivityIfNotPresent(store)
    shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("market")
    })
    // Naming the registered store pins the intent to that package. Naming a store that isn't
    // installed leaves the package unset, so any market handler can take it.
    for ((market, opened) in listOf("com.android.vending" to "com.android.vending", "org.fdroid.fdroid" to null)) {
      call { downloads.openMarket(market, it) }
      val page = shadowOf(activity).nextStartedActivity
      assertEquals(listOf("market://details?id=ai.pritemex.app", opened), listOf(page.dataString, page.`package`))
    }
  }

  @Test
  fun takeSharedCopiesWhatWasSharedToMainActivity() {
    // Before anything is shared, the call resolves null.
    assertNull(call(downloads::takeShared).value)
    val shared = Uri.parse("content://com.example.notes/files/plan.txt")
    shadowOf(app.contentResolver).registerInputStream(shared, ByteArrayInputStream("the plan".toByteArray()))
    // Launching MainActivity with a share intent hands it to SharedIntake, and exactly one
    // cowShared event is emitted.
    launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared).putExtra(Intent.EXTRA_TEXT, "see this"))
    assertEquals(listOf("cowShared"), reactContext.emitted.map { it.first })
    val taken = call(downloads::takeShared).map
    val file = (taken["files"] as List<*>).single() as Map<*, *>
    assertEquals(listOf("plan.txt", "text/plain", 8.0, "see this"), listOf(file["name"], file["type"], file["size"], taken["text"]))
    // The file uri points at a local copy of the shared stream: 8 bytes reading the plan.
    assertEquals("the plan", File(Uri.parse(file["uri"] as String).path!!).readText())
    // After the take, a view intent for a uri under the app's own share authority leaves the file
    // list empty.
    main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("content://ai.pritemex.app.share/share/x/plan.txt")))
    assertEquals(emptyList<Any>(), call(downloads::takeShared).map["files"])
  }

  @Test
  fun shareSendsALocalFileOrAUrlThroughTheShareProvider() {
    // One response, for the URL round of the loop.
    server.enqueue(MockResponse().setBody(report))
    val local = File(app.filesDir, "notes.txt").apply { writeText("my notes") }
    // A local path and a URL both go out under the share authority with read permission granted,
    // and each reads back as its own content.
    for ((source, content) in listOf(local.path to "my notes", url() to report)) {
      call { downloads.share(source, "", "text/plain", it) }
      @Suppress("DEPRECATION")
      val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
      @Suppress("DEPRECATION")
      val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
      assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "ai.pritemex.app.share", true),
        listOf(send.action, send.type, uri.authority, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0))
      assertEquals(content, app.contentResolver.openInputStream(uri)!!.reader().use { it.readText() })
    }
    // A plain link the server moves to a secure one is not followed across protocols: no page of the redirect is shared.
    server.enqueue(MockResponse().setResponseCode(301).setHeader("Location", "https://example.org/report.pdf").setBody("Moved"))
    assertEquals("share_failed", call { downloads.share(url(), "", "text/plain", it) }.code)
  }
}
