/*
 * Bridges JavaScript to Android file work: downloading into the app cache with resumable HTTP,
 * copying results into the public Downloads collection or opening them in a viewer, fetching and
 * verifying update APKs for the installer, taking in files other apps share, and sending files to
 * the share sheet. Blocking work runs on a two-thread pool, and a lock per id keeps two jobs for
 * one id apart. A download writes into a hash-named .part file with a validators file beside it,
 * then publish moves it to the cached copy. keepInDownloads stores the saved uri and size in
 * shared preferences so a later tap can answer "present". Progress events go out throttled per id.
 */
package ai.pritemex.app.files

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.URLUtil

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Network, hashing and copying run on io, and the promise is settled from that worker.
 * allowInstalls and openMarket run on the calling thread.
 */
class CowDownloadsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /** A finished save: where it went and how big it was, so the entry can tell
     * the file it points at apart from a different file at the same place. */
    private data class Saved(val uri: Uri, val size: Long)

    private companion object {
        const val TAG = "CowDownloads"

        /**
         * MAX_EXT_CHARS counts the extension with its dot, in chars. MAX_NAME_BYTES is the byte
         * limit for one file name.
         */
        const val MAX_EXT_CHARS = 16
        const val MAX_NAME_BYTES = 255

        /**
         * Entries live in this preferences file under SAVED_PREFIX plus the SHA-256 hex of the id.
         * Each value is "uri|size".
         */
        const val PREFS = "cow-downloads"
        const val SAVED_PREFIX = "saved-"

        /** Minimum gap between progress events for one id. */
        const val EMIT_INTERVAL_MS = 100L

        /**
         * UPDATE_ID is used as the id for update downloads, so their lock, partial and validators
         * all share one slot. MAX_REMEMBERED caps the number of preference entries.
         */
        const val UPDATE_ID = "app-update"
        const val MAX_REMEMBERED = 500

        /**
         * The event carries no payload, so JS has to call takeShared to get the content.
         */
        const val SHARED_EVENT = "cowShared"
        /** Most shared files copied in one intake. */
        private const val MAX_SHARED = 9
        /** Age after which entries in the share folders are swept. */
        private const val KEEP_MS = 24L * 60 * 60 * 1000

        /**
         * Used only when MimeTypeMap has no type for the extension.
         */
        val OFFICE_MIME = mapOf(
            "doc" to "application/msword",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt" to "application/vnd.ms-powerpoint",
            "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        )
    }

    /**
     * Two threads, so at most two downloads or copies run at once. invalidate shuts the pool down.
     */
    private val io = Executors.newFixedThreadPool(2)
    /** One lock per id, never freed. */
    private val fileLocks = ConcurrentHashMap<String, Any>()
    /**
     * elapsedRealtime of the last progress event per id. A download that completes removes its
     * entry.
     */
    private val lastEmit = ConcurrentHashMap<String, Long>()

    /**
     * Registered once per module instance. The callback only signals; the shared intent is fetched
     * later through takeShared.
     */
    init {
        // Tells JS that something was shared to the app.
        SharedIntake.onArrive = {
            // With no active React instance no event is sent, and JS learns of the share only by
            // calling takeShared itself.
            if (reactApplicationContext.hasActiveReactInstance()) {
                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(SHARED_EVENT, null)
            }
        }
    }

    override fun getName(): String = "CowDownloads"

    /**
     * shutdownNow drops queued tasks that haven't started, so their promises are never settled.
     */
    override fun invalidate() {
        io.shutdownNow()
        super.invalidate()
    }

    /**
     * Download a file and keep a copy in Downloads. Progress goes out by id.
     * Resolves with where it ended up: "present" (already saved earlier),
     * "downloads" (saved now), or "files" (no Downloads folder available, only
     * the cache copy exists).
     */
    @ReactMethod
    fun save(url: String, fileName: String, id: String, promise: Promise) =
        fetch(url, fileName, id, promise, openWith = false)

    /** Download a file and offer it to an app that can open it. Resolves
     * "opened" once the chooser is started; when that fails the file is kept in
     * Downloads instead and resolves like save(). */
    @ReactMethod
    fun open(url: String, fileName: String, id: String, promise: Promise) =
        fetch(url, fileName, id, promise, openWith = true)

    /**
     * Shared by save and open. The name is computed on the calling thread; everything else,
     * including settling the promise, happens on io.
     */
    private fun fetch(
        url: String, fileName: String, id: String, promise: Promise, openWith: Boolean,
    ) {
        // A name with slashes in it must not be able to walk out of the cache
        // directory.
        val name = safeName(fileName).ifEmpty { safeName(URLUtil.guessFileName(url, null, null)) }
            .ifEmpty { "download" }
        io.execute {
            // One download at a time per id, so two taps don't share one .part.
            val lock = fileLocks.getOrPut(id) { Any() }
            synchronized(lock) {
            try {
                // The cached file depends on both the id and the name. The .part file depends on
                // the id alone, so one id fetched under two names shares a single partial.
                val local = cachedFile(id, name)
                // When the cached copy exists and validators are stored, this is only a
                // conditional request, and a 304 keeps the existing copy.
                download(url, id, local, resume = true)
                if (openWith) {
                    // If nothing can open it, keep it in Downloads instead.
                    promise.resolve(if (launch(local, name)) "opened" else keepInDownloads(id, name, local))
                } else {
                    // One of "present", "downloads" or "files", as chosen by keepInDownloads.
                    promise.resolve(keepInDownloads(id, name, local))
                }
            } catch (e: Exception) {
                Log.w(TAG, "Download of $name failed: ${e.message}", e)
                promise.reject("download_failed", e.message ?: "Download failed", e)
            }
            }
        }
    }

    /**
     * Fetch the release build of the app and hand it to the installer. Resolves
     * "installing", or "blocked" when installs from unknown sources aren't
     * allowed. Rejects when the file doesn't match [sha512] or the download fails.
     *
     * Unlike save(), the APK is never copied to Downloads.
     */
    @ReactMethod
    fun installUpdate(url: String, fileName: String, sha512: String, promise: Promise) {
        // The name falls back to "update.apk" when sanitising leaves nothing.
        val name = safeName(fileName).ifEmpty { "update.apk" }
        io.execute {
            val lock = fileLocks.getOrPut(UPDATE_ID) { Any() }
            // dropUpdate takes the same lock, so the cached APK can't be deleted while it is
            // downloading or being hashed here.
            synchronized(lock) {
                try {
                    val apk = cachedFile(UPDATE_ID, name)
                    // A previous partial download resumes instead of starting over.
                    if (!apk.exists() || sha512Of(apk) != sha512) {
                        // The download runs only when the APK is missing or its digest differs. If
                        // the APK exists and validators are stored, the request is conditional,
                        // and a 304 leaves the file as it was for the check below.
                        download(url, UPDATE_ID, apk, resume = true)
                    }
                    // Compares Base64 strings with no line breaks, so [sha512] has to arrive in
                    // that form, not hex.
                    if (sha512Of(apk) != sha512) {
                        // Remove the bad files so the next try starts clean.
                        dropUpdateFiles()
                        promise.reject("corrupt", "The download does not match the release")
                    } else if (!canInstall()) {
                        // The verified APK stays in the cache, so the next call hashes it, skips
                        // the download and goes straight to the installer.
                        promise.resolve("blocked")
                    } else {
                        startInstaller(apk)
                        promise.resolve("installing")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Update download failed: ${e.message}", e)
                    promise.reject("download_failed", e.message ?: "Download failed", e)
                }
            }
        }
    }

    /** Opens the settings pane for this one app, then the user comes back and
     * taps install again. */
    @ReactMethod
    fun allowInstalls(promise: Promise) {
        // Below API 26 there is no per-app permission to send the user to, so this resolves null
        // without opening anything.
        if (Build.VERSION.SDK_INT < 26) { promise.resolve(null); return }
        // The package: uri points the settings screen at this app's own entry.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${reactApplicationContext.packageName}"),
        )
        try {
            // Starting from the activity keeps settings in the app's task. The application context
            // can only start it with FLAG_ACTIVITY_NEW_TASK.
            val activity = reactApplicationContext.currentActivity
            if (activity != null) activity.startActivity(intent)
            else reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("no_settings", e.message, e)
        }
    }

    /** Opens this app's store page, in [market] when that store is installed. */
    @ReactMethod
    fun openMarket(market: String, promise: Promise) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=${reactApplicationContext.packageName}"),
        )
        val activity = reactApplicationContext.currentActivity
        // The same activity-or-new-task rule as allowInstalls, shared by both attempts below.
        val start: (Intent) -> Unit = { target ->
            if (activity != null) activity.startActivity(target)
            else reactApplicationContext.startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        try {
            try {
                // The Intent(intent) copy carries the package, so the fallback below still has no
                // package set.
                start(Intent(intent).setPackage(market))
            } catch (e: ActivityNotFoundException) {
                // Any app that handles market links.
                start(intent)
            }
            promise.resolve(null)
        } catch (e: Exception) {
            // An ActivityNotFoundException from the fallback also lands here, when no app handles
            // market links at all.
            promise.reject("no_market", e.message, e)
        }
    }

    /** Deletes the downloaded update and its partial files. */
    @ReactMethod
    fun dropUpdate(promise: Promise) {
        io.execute {
            // Under the same lock as installUpdate, so a running download isn't
            // deleted half-way.
            synchronized(fileLocks.getOrPut(UPDATE_ID) { Any() }) {
                // Runs even when no update was ever fetched; deleting files that don't exist is
                // harmless here.
                dropUpdateFiles()
            }
            // Resolves only after the lock is released, so JS knows the files are gone once this
            // settles.
            promise.resolve(null)
        }
    }

    /**
     * Cached update copies are named "<hash>-<name>", so the prefix matches whatever file name the
     * update was saved under.
     */
    private fun dropUpdateFiles() {
        // Cached copies start with the id hash; the partial and validators are
        // named separately.
        downloadsDir().listFiles()
            ?.filter { it.name.startsWith("${hash(UPDATE_ID)}-") }
            ?.forEach { it.delete() }
        // The .part and .validators files have no dash after the hash, so the prefix filter above
        // misses them.
        partialFile(UPDATE_ID).delete()
        validatorFile(UPDATE_ID).delete()
    }

    // ── the installer ────────────────────────────────────────────────────────

    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < 26 ||
            reactApplicationContext.packageManager.canRequestPackageInstalls()

    /**
     * getUriForFile throws when no provider with this authority covers the file. The exception
     * reaches installUpdate's catch and rejects "download_failed".
     */
    private fun startInstaller(apk: File) {
        val uri = FileProvider.getUriForFile(
            reactApplicationContext,
            "${reactApplicationContext.packageName}.files",
            apk,
        )
        // The type is set explicitly, so the package installer is the app that matches.
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer reads the APK in another process, so the receiver
            // has to be handed permission to the one uri.
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val activity = reactApplicationContext.currentActivity
        if (activity != null) activity.startActivity(install)
        else reactApplicationContext.startActivity(install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Base64 of the file's SHA-512 digest. */
    private fun sha512Of(file: File): String {
        // The file is read in 64 KiB chunks, so a large APK is never held in memory at once.
        val digest = MessageDigest.getInstance("SHA-512")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // NO_WRAP keeps the digest on one line, which is the form installUpdate compares against.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
    }

    // ── the copy in Downloads ────────────────────────────────────────────────

    /** "present" when the file is already saved from an earlier tap, otherwise
     * where the new copy went. */
    private fun keepInDownloads(id: String, name: String, source: File): String {
        // Both calls to fetch come through here, so save and open share one record per id.
        val saved = remembered(id)
        // Needs both an entry and a file of the same size at its uri. If the user deleted or
        // replaced the copy, a new one is made.
        if (saved != null && stillThere(saved)) return "present"
        // When no Downloads location can be reached, nothing is remembered and only the cache copy
        // exists.
        val uri = saveToDownloads(name, source) ?: return "files"
        // The size recorded is the cache file's length, which equals the bytes copied out.
        remember(id, uri, source.length())
        return "downloads"
    }

    /** The stored "uri|size" entry for [id], or null when there is none or it
     * can't be read. */
    private fun remembered(id: String): Saved? {
        // The key is the hash of the id, so ids of any length or character set fit a preference
        // key.
        val raw = prefs().getString(SAVED_PREFIX + hash(id), null) ?: return null
        val uri = runCatching { Uri.parse(raw.substringBefore('|')) }.getOrNull() ?: return null
        // With no '|' the size text is empty and parses to null. For example "x|2048" gives 2048.
        val size = raw.substringAfter('|', "").toLongOrNull()
        return if (size != null) Saved(uri, size) else null
    }

    /**
     * Any failure, such as a deleted file making the open throw, counts as not there.
     */
    private fun stillThere(saved: Saved): Boolean {
        val resolver = reactApplicationContext.contentResolver
        return runCatching {
            // The saved size has to match, so a different file at the same uri
            // doesn't count.
            val descriptor = resolver.openAssetFileDescriptor(saved.uri, "r")
            if (descriptor != null) {
                descriptor.use { it.length == saved.size }
            } else {
                // Used when the resolver gives no descriptor. A provider with no SIZE row, or a
                // different size, reads as absent.
                resolver.query(saved.uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    ?.use { c -> c.moveToFirst() && c.getLong(0) == saved.size } ?: false
            }
        }.getOrElse { false }
    }

    private fun remember(id: String, uri: Uri, size: Long) {
        val prefs = prefs()
        // Bounded: past the ceiling, start over.
        if (prefs.all.size >= MAX_REMEMBERED) prefs.edit().clear().apply()
        prefs.edit().putString(SAVED_PREFIX + hash(id), "$uri|$size").apply()
    }

    private fun prefs(): SharedPreferences =
        reactApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── writing ──────────────────────────────────────────────────────────────

    /** Where it landed, or null when Downloads isn't anywhere on this
     * filesystem. */
    private fun saveToDownloads(name: String, source: File): Uri? = if (Build.VERSION.SDK_INT >= 29) {
        // API 29 and up writes through MediaStore, so no storage permission is involved on this
        // branch.
        val resolver = reactApplicationContext.contentResolver
        val mime = mimeOf(name)
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            // Places the file in the shared Download folder, without a path of its own under it.
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // Hidden from other apps until the bytes are all there, which is also
            // what keeps a file manager from rendering a truncated half of it.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // When the insert returns null, the caller reports "files".
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return null
        try {
            resolver.openOutputStream(uri)?.use { out ->
                source.inputStream().use { it.copyTo(out) }
            } ?: throw IOException("Cannot open download destination")
            // The values are cleared so the update changes only IS_PENDING and leaves the name,
            // type and path alone.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri
        } catch (e: Exception) {
            // Removes the pending row so no empty entry is left behind. The rethrow makes fetch
            // reject.
            resolver.delete(uri, null, null)
            throw e
        }
    } else {
        // Before API 29 there is no MediaStore.Downloads; the cache copy is
        // copied into the public folder instead.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // When the public folder can't be created, the caller falls back to "files".
        if (!dir.exists() && !dir.mkdirs()) return null
        val target = availableFile(dir, name)
        try {
            source.inputStream().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            // Without this the file may not show up in other apps until the
            // system indexes it on its own.
            MediaScannerConnection.scanFile(
                reactApplicationContext, arrayOf(target.absolutePath), null, null,
            )
            Uri.fromFile(target)
        } catch (e: Exception) {
            // Removes the partly written copy before the error reaches fetch.
            target.delete()
            throw e
        }
    }

    /** A name in [dir] that isn't taken: "report.pdf", then "report (2).pdf",
     * and so on. */
    private fun availableFile(dir: File, name: String): File {
        // Only the last dot splits off the extension: "archive.tar.gz" goes to "archive.tar
        // (2).gz", and "notes" with no dot goes to "notes (2)".
        var candidate = File(dir, name)
        if (!candidate.exists()) return candidate
        val ext = name.substringAfterLast('.', "")
        val suffix = if (ext.isEmpty()) "" else ".$ext"
        val base = name.removeSuffix(suffix)
        // Numbering starts at 2 and stops at the first free name, checking existence on every
        // pass.
        var n = 2
        while (true) {
            candidate = File(dir, "$base ($n)$suffix")
            if (!candidate.exists()) return candidate
            n++
        }
    }

    private fun downloadsDir(): File {
        // Fetched bytes are data, not app state: the OS may clear this first.
        val dir = File(reactApplicationContext.cacheDir, "downloads")
        // mkdirs runs on every call and its result is ignored. When it fails, the later file
        // operations throw instead.
        dir.mkdirs()
        return dir
    }

    /**
     * One partial per id, whatever the file name.
     */
    private fun partialFile(id: String) = File(downloadsDir(), "${hash(id)}.part")

    /** Keyed by the id, not the name: two remote files can share one name.
     * The name is cut so the whole file name fits in 255 bytes. */
    private fun cachedFile(id: String, name: String) =
        File(downloadsDir(), "${hash(id)}-${fitBytes(name, MAX_NAME_BYTES - hash(id).length - 1)}")

    /**
     * Shrinks to [limit] UTF-8 bytes without splitting a code point, keeping a
     * short extension.
     *
     * Counts bytes rather than UTF-16 units, because file systems limit names
     * in bytes.
     */
    private fun fitBytes(name: String, limit: Int): String {
        // toByteArray uses UTF-8. For cachedFile the limit is 255 minus 64 hex chars minus the
        // dash, which is 190 bytes.
        if (name.toByteArray().size <= limit) return name

        val dot = name.lastIndexOf('.')
        // The extension is kept only when the dot isn't the first character and the extension fits
        // 16 chars, so ".bashrc" is treated as having none.
        val ext = if (dot > 0 && name.length - dot <= MAX_EXT_CHARS) name.substring(dot) else ""
        val base = name.substring(0, name.length - ext.length)
        val keep = ext.toByteArray().size

        val out = StringBuilder()
        var size = 0
        var i = 0
        while (i < base.length) {
            // charCount is 2 for a surrogate pair, so an emoji is taken whole as 4 bytes.
            val len = Character.charCount(base.codePointAt(i))
            val piece = base.substring(i, i + len)
            val pieceBytes = piece.toByteArray().size
            // For example, with a limit of 190 and ".pdf" (keep 4), the base may use 186 bytes. At
            // 185 bytes, a 3-byte character would make 188, so it stops and returns 189 bytes.
            if (size + pieceBytes > limit - keep) break
            out.append(piece)
            size += pieceBytes
            i += len
        }
        return "$out$ext"
    }

    /** ETag and Last-Modified, kept per id, so a partial only resumes against
     * the version it came from. */
    private fun validatorFile(id: String) = File(downloadsDir(), "${hash(id)}.validators")

    /**
     * An etag starting with "W/" is weak; ifRange then falls back to lastModified.
     */
    private class Validators(val etag: String?, val lastModified: String?) {
        /** What can go in If-Range. A weak etag can never be used: If-Range
         * requires a strong one. */
        val ifRange: String?
            get() = etag?.takeIf { !it.startsWith("W/") } ?: lastModified
    }

    /**
     * Line one holds the etag and line two the Last-Modified date, with empty lines read as null.
     * A missing file throws inside runCatching and yields null, as does a file with both lines
     * empty.
     */
    private fun readValidators(id: String): Validators? = runCatching {
        val lines = validatorFile(id).readLines()
        Validators(lines.getOrNull(0)?.ifEmpty { null }, lines.getOrNull(1)?.ifEmpty { null })
            .takeIf { it.etag != null || it.lastModified != null }
    }.getOrNull()

    /**
     * Called only when a full response starts, so a 206 continuation keeps the validators of the
     * response it resumes.
     */
    private fun writeValidators(id: String, conn: HttpURLConnection) {
        val etag = conn.getHeaderField("ETag")
        val lastModified = conn.getHeaderField("Last-Modified")
        val file = validatorFile(id)
        if (etag == null && lastModified == null) {
            // Resuming a file we can no longer tie to these bytes is worse
            // than throwing the prefix away.
            file.delete()
            return
        }
        // A missing header is written as an empty line, which readValidators turns back into null.
        file.writeText("${etag.orEmpty()}\n${lastModified.orEmpty()}\n")
    }

    /**
     * Always 64 lowercase hex chars, since %02x formats each byte as two digits and negative bytes
     * as their unsigned value.
     */
    private fun hash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ── the wire ─────────────────────────────────────────────────────────────

    private fun download(url: String, id: String, local: File, resume: Boolean) {
        // Three cases follow. With no validators, this is a fresh GET. With validators and no
        // cached copy, a partial resumes from its length. With validators and a cached copy, the
        // copy is revalidated with offset 0.
        val part = partialFile(id)
        val validators = if (resume) readValidators(id) else null
        // A finished copy with known validators is only revalidated.
        val conditional = local.exists() && validators != null
        // Resume only from a partial whose version we know.
        val ifRange = if (validators != null && !local.exists()) validators.ifRange else null
        // Example: an earlier run stopped after 3,000,000 bytes, so the request asks for
        // "bytes=3000000-". With no If-Range the offset is 0 and any stale partial is deleted.
        var offset = if (ifRange != null) part.length() else 0L
        if (offset == 0L) part.delete()

        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            // HttpURLConnection follows redirects only within the same protocol; a redirect from
            // http to https or back arrives here as a 3xx and is rejected below.
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "*/*")
            if (ifRange != null && offset > 0) {
                // If-Range makes the server send the whole file when it changed
                // instead of a range of a different version.
                conn.setRequestProperty("Range", "bytes=$offset-")
                conn.setRequestProperty("If-Range", ifRange)
            }
            if (conditional) {
                validators.etag?.let { conn.setRequestProperty("If-None-Match", it) }
                validators.lastModified?.let { conn.setRequestProperty("If-Modified-Since", it) }
            }

            // Reading responseCode sends the request. Everything set above must come before this.
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Only a conditional request may be answered with 304.
                if (conditional) return
                throw IOException("HTTP $code")
            }
            if (code == 416) {
                // The partial may already be the whole file.
                val total = contentRangeTotal(conn.getHeaderField("Content-Range"))
                if (total != null && total == offset) {
                    publish(part, local)
                    return
                }
                // Otherwise the partial is stale: drop it and start over once.
                part.delete()
                if (!resume) throw IOException("HTTP $code")
                // The retry skips the validators, so it is a plain GET. It runs while this
                // connection is still open, and a second 416 throws rather than recursing again.
                download(url, id, local, resume = false)
                return
            }
            // Any other 3xx, 4xx or 5xx status fails the download.
            if (code !in 200..299) throw IOException("HTTP $code")

            // A server may ignore the range and send the whole file; appending
            // that onto the partial doubles it up.
            if (conn.responseCode != HttpURLConnection.HTTP_PARTIAL || offset <= 0) {
                offset = 0
                part.delete()
                local.delete()
                writeValidators(id, conn)
            }
            // "bytes 3000000-9999999/10000000" gives 10,000,000. Without Content-Range, the length
            // is offset plus Content-Length. For a chunked body it is -1, which reaches JS as an
            // unknown total.
            val total = contentRangeTotal(conn.getHeaderField("Content-Range"))
                ?: conn.contentLengthLong.takeIf { it >= 0 }?.plus(offset)
                ?: -1L
            emitProgress(id, offset, total, force = false)

            // The stream opens in append mode only when a resumed range is being written.
            conn.inputStream.use { input ->
                FileOutputStream(part, offset > 0).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = offset
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        emitProgress(id, done, total, force = false)
                    }
                }
            }
            // The check runs only when the total is known. On a short body the partial stays in
            // place, so the next call resumes from it.
            if (total >= 0 && part.length() != total) {
                throw IOException("Incomplete download")
            }

            // force skips the throttle, so JS always receives the final byte count.
            emitProgress(id, part.length(), total, force = true)
            lastEmit.remove(id)
            // The validators file stays, which is what lets a later call revalidate the cached
            // copy.
            publish(part, local)
        } finally {
            conn.disconnect()
        }
    }

    /** Moves the finished partial into place, so no reader sees a half-written
     * file; copies when the rename fails. */
    private fun publish(part: File, local: File) {
        // Deleting first matters because renameTo may fail when the target exists.
        local.parentFile?.mkdirs()
        if (local.exists()) local.delete()
        if (part.renameTo(local)) return
        try {
            part.inputStream().use { input ->
                local.outputStream().use { output -> input.copyTo(output) }
            }
            // The partial is deleted only after a full copy. If the copy fails, it stays for a
            // later resume.
            part.delete()
        } catch (e: Exception) {
            local.delete()
            throw e
        }
    }

    private fun emitProgress(id: String, loaded: Long, total: Long, force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Example: events at 0 ms and 60 ms; the second is dropped, and the next one after 100 ms
        // goes out.
        if (!force && now - (lastEmit[id] ?: 0L) < EMIT_INTERVAL_MS) return
        // The timestamp advances even when JS isn't attached, so a reattached app doesn't get a
        // burst of events.
        lastEmit[id] = now
        if (!reactApplicationContext.hasActiveReactInstance()) return
        // Numbers go out as doubles because JS has no 64-bit integers.
        val event = Arguments.createMap().apply {
            putString("id", id)
            putDouble("loaded", loaded.toDouble())
            putDouble("total", total.toDouble())
        }
        // Emit failures are ignored, so progress reporting can never fail a download.
        runCatching {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("cowDownloadProgress", event)
        }
    }

    private fun contentRangeTotal(header: String?): Long? {
        if (header == null) return null
        return Regex("""/(\d+)$""").find(header)?.groupValues?.get(1)?.toLongOrNull()
    }

    private fun launch(local: File, name: String): Boolean {
        // When the authority doesn't cover the file this returns false, and fetch falls back to
        // keepInDownloads.
        val uri = runCatching {
            FileProvider.getUriForFile(
                reactApplicationContext,
                "${reactApplicationContext.packageName}.files",
                local,
            )
        }.getOrElse {
            Log.w(TAG, "Cannot share $name: ${it.message}")
            return false
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            // mimeOf never returns null, so the type is always set.
            setDataAndType(uri, mimeOf(name))
            // The viewer needs read access to the one uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // True means startActivity didn't throw, not that any app opened the file.
        return runCatching {
            reactApplicationContext.startActivity(
                Intent.createChooser(intent, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
    }

    private fun mimeOf(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: OFFICE_MIME[ext]
            // Any type, so some app can still claim the intent.
            ?: "*/*"
    }

    /**
     * Example: "../a/b.pdf" becomes ".._a_b.pdf" and then "_a_b.pdf" once the leading dots are
     * trimmed. A name made only of dots becomes empty, so callers supply a fallback.
     */
    private fun safeName(name: String): String =
        name.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim().trimStart('.')

    // ── share intake ─────────────────────────────────────────────────────────

    /**
     * Copies what other apps shared to this one into the cache and resolves
     * with the copies and any shared text, or null when nothing is waiting.
     */
    @ReactMethod
    fun takeShared(promise: Promise) {
        // A null intent resolves null at once without using io.
        val intent = SharedIntake.take()
        if (intent == null) { promise.resolve(null); return }
        io.execute {
            try {
                val ctx = reactApplicationContext
                // A text-only ACTION_SEND matches the last branch with no stream, giving an empty
                // list and only "text" in the result.
                val streams = when (intent.action) {
                    Intent.ACTION_SEND_MULTIPLE ->
                        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
                    Intent.ACTION_VIEW -> listOfNotNull(intent.data)
                    else -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
                }
                val root = File(ctx.cacheDir, "shared-in")
                // Cleans up intakes older than a day before making a new one. Files from recent
                // intakes stay in place for JS to read.
                sweep(root)
                val dir = File(root, UUID.randomUUID().toString()).apply { mkdirs() }

                val files = Arguments.createArray()
                val resolver = ctx.contentResolver
                // Unreadable streams are skipped, and at most MAX_SHARED are copied.
                streams.filter { SharedIntake.readable(it, ctx) }.take(MAX_SHARED).forEachIndexed { i, uri ->
                    // A file that fails to copy is left out rather than failing
                    // the whole intake.
                    runCatching {
                        // Falls back to the uri's last path segment, and then to "file".
                        val name = safeName(displayName(uri) ?: uri.lastPathSegment.orEmpty())
                            .ifEmpty { "file" }
                        // One folder per item, so equal names don't collide.
                        val sub = File(dir, "$i").apply { mkdirs() }
                        val target = File(sub, name)
                        // A null stream skips the item, leaving its numbered folder empty.
                        resolver.openInputStream(uri)?.use { input ->
                            target.outputStream().use { output -> input.copyTo(output) }
                        } ?: return@forEachIndexed
                        files.pushMap(Arguments.createMap().apply {
                            putString("uri", Uri.fromFile(target).toString())
                            putString("name", name)
                            // The provider's type is tried first, then the intent's type, then a
                            // generic binary type.
                            putString("type", resolver.getType(uri) ?: intent.type ?: "application/octet-stream")
                            putDouble("size", target.length().toDouble())
                        })
                    }
                }

                // Resolves with an empty "files" array when every item was skipped or failed.
                promise.resolve(Arguments.createMap().apply {
                    putArray("files", files)
                    intent.getStringExtra(Intent.EXTRA_TEXT)?.let { putString("text", it) }
                })
            } catch (e: Exception) {
                promise.reject("failed", e.message, e)
            }
        }
    }

    /** The display name the provider gives the uri, or null when it has none. */
    private fun displayName(uri: Uri): String? = runCatching {
        // Any provider error yields null, and the caller then uses the last path segment.
        reactApplicationContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    /** Deletes entries in [root] older than KEEP_MS. */
    private fun sweep(root: File) {
        // Only the top-level entries are judged, by their own modification time, and an old folder
        // is removed with everything in it.
        val cutoff = System.currentTimeMillis() - KEEP_MS
        root.listFiles().orEmpty().filter { it.lastModified() < cutoff }.forEach { it.deleteRecursively() }
    }

    // Needed by JS event emitters; nothing to do here.
    @ReactMethod fun addListener(@Suppress("UNUSED_PARAMETER") name: String) {}
    @ReactMethod fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Int) {}

    /** Sends a remote or local file to the system share sheet. */
    @ReactMethod
    fun share(source: String, fileName: String, mime: String, promise: Promise) {
        io.execute {
            try {
                val app = reactApplicationContext
                // Sanitised the same way as fetch names, with "file" as the last fallback.
                val name = safeName(fileName).ifEmpty { safeName(URLUtil.guessFileName(source, null, null)) }
                    .ifEmpty { "file" }
                // Each share gets its own random folder, so a name like "report.pdf" never
                // overwrites a file an earlier share is still sending.
                val root = File(app.cacheDir, "share").apply { sweep(this) }
                val dir = File(root, UUID.randomUUID().toString()).apply { mkdirs() }
                val local = File(dir, name)

                when {
                    // Web sources are fetched with fetchInto; a "file:" uri is copied from its
                    // path; anything else is treated as a plain filesystem path.
                    source.startsWith("http://") || source.startsWith("https://") -> fetchInto(source, local)
                    source.startsWith("file:") -> File(Uri.parse(source).path ?: source).copyTo(local, overwrite = true)
                    else -> File(source).copyTo(local, overwrite = true)
                }

                // Uses the ".share" authority, not the ".files" one used for downloads and the
                // installer.
                val uri = FileProvider.getUriForFile(app, "${app.packageName}.share", local)
                // A non-empty [mime] wins; otherwise the provider's type for the uri is used.
                val send = Intent(Intent.ACTION_SEND)
                    .setType(mime.ifEmpty { app.contentResolver.getType(uri) ?: "application/octet-stream" })
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The ClipData carries the read grant through the chooser.
                send.clipData = ClipData.newRawUri(name, uri)
                val chooser = Intent.createChooser(send, null)
                val activity = app.currentActivity
                // The activity start is posted to the UI thread, so the promise resolves true
                // before the chooser appears and not after the user picks.
                if (activity != null) activity.runOnUiThread { activity.startActivity(chooser) }
                else app.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("share_failed", e.message, e)
            }
        }
    }

    /** Plain GET of [url] into [local]. */
    private fun fetchInto(url: String, local: File) {
        // Unlike download, this has no resume, no progress events and no validators.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            // Any status outside 2xx is rejected, as in download: a redirect across protocols is
            // not followed and arrives here as a 3xx. On failure any partial file stays in its
            // share folder until sweep removes it after a day.
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input -> local.outputStream().use { output -> input.copyTo(output) } }
        } finally {
            conn.disconnect()
        }
    }
}
