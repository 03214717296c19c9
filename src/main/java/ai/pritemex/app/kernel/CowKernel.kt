/*
 * Runs a bundled Python app on a background daemon thread through Chaquopy and gives the caller
 * the loopback port and password that the app receives through environment variables. `start`
 * keeps a password and port in SharedPreferences and copies the sources from assets into app
 * storage, but only when the package's last update time changes. It then sets the Python
 * environment, puts the sources first on `sys.path` and calls `app.run()` on the thread.
 * `awaitRun` calls into the running interpreter and returns null when the thread has stopped.
 */
package ai.pritemex.app.kernel

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.util.Log
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Locale

object CowKernel {
    /**
     * The values returned to the caller; they match the COW_WEB_PORT and WEB_PASSWORD variables
     * given to the Python process.
     */
    data class Endpoint(val port: Int, val password: String)

    private const val ASSET_ROOT = "cow-kernel"
    private const val PREFS = "cow_kernel"
    private const val TAG = "CowKernel"

    /**
     * Volatile so that `running` can be read from any thread; `endpoint` is only touched inside
     * the synchronized `start`.
     */
    @Volatile private var thread: Thread? = null
    private var endpoint: Endpoint? = null

    val running: Boolean get() = thread?.isAlive == true

    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    @Synchronized
    fun start(context: Context): Endpoint {
        // The cached endpoint is reused only while the thread is alive; once `app.run()` returns
        // or throws, the next call repeats the whole setup.
        endpoint?.takeIf { thread?.isAlive == true }?.let { return it }

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The password is generated once and then reused on every later launch.
        val password = prefs.getString("password", null) ?: newSecret()
            .also { prefs.edit().putString("password", it).apply() }
        // The last saved port is tried first, so the port stays the same across launches whenever
        // it is still free.
        val port = pickPort(prefs.getInt("port", 0))
        prefs.edit().putInt("port", port).apply()
        val sources = installSources(context, prefs)

        // Python can only be started once per process, so a restart after the thread has died
        // skips this step.
        if (!Python.isStarted()) Python.start(AndroidPlatform(context))
        val python = Python.getInstance()
        val os = python.getModule("os")
        os["environ"]!!.callAttr("__setitem__", "HOME", context.filesDir.path)
        os["environ"]!!.callAttr("__setitem__", "TMPDIR", context.cacheDir.path)
        os["environ"]!!.callAttr("__setitem__", "COW_DEPLOYMENT", "mobile")
        os["environ"]!!.callAttr("__setitem__", "COW_DATA_DIR", File(context.filesDir, ".cow").path)
        os["environ"]!!.callAttr("__setitem__", "COW_WEB_PORT", port.toString())
        os["environ"]!!.callAttr("__setitem__", "WEB_PASSWORD", password)
        // COW_LANG is empty once `.cow/config.json` exists; otherwise any locale whose language
        // starts with "zh" gives "zh" and every other locale gives "en".
        val alreadyLocalized = File(context.filesDir, ".cow/config.json").isFile
        os["environ"]!!.callAttr(
            "__setitem__",
            "COW_LANG",
            when {
                alreadyLocalized -> ""
                Locale.getDefault().language.lowercase().startsWith("zh") -> "zh"
                else -> "en"
            },
        )
        // Inserting at index 0 makes `import app` resolve to the installed sources ahead of any
        // other entry on the path.
        python.getModule("sys")["path"]!!.callAttr("insert", 0, sources.path)
        os.callAttr("chdir", context.filesDir.path)

        // An exception from `run` is logged and ends the thread, after which `running` reads
        // false.
        thread = Thread({
            try {
                python.getModule("app").callAttr("run")
            } catch (error: Throwable) {
                Log.e(TAG, "kernel stopped", error)
            }
        }, "cow-kernel").apply {
            // As a daemon, this thread does not keep the process alive on its own.
            isDaemon = true
            start()
        }
        return Endpoint(port, password).also { endpoint = it }
    }

    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    private fun installSources(context: Context, prefs: SharedPreferences): File {
        val destination = File(context.filesDir, ASSET_ROOT)
        // The install time of the current app update serves as the version stamp; the default of
        // -1 forces a copy on first launch.
        val stamp = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        if (destination.isDirectory && prefs.getLong("sources_stamp", -1) == stamp) {
            return destination
        }
        // Copying into a `.tmp` sibling first means a failed copy leaves the old sources and the
        // old stamp in place, so the next start tries again.
        File(context.filesDir, "$ASSET_ROOT.tmp")
            .also { it.deleteRecursively() }
            .also { copyAssets(context.assets, ASSET_ROOT, it) }
            .also {
                destination.deleteRecursively()
                // A failed rename throws before the stamp is saved.
                if (!it.renameTo(destination)) throw IOException("Could not install the kernel sources")
            }
        prefs.edit().putLong("sources_stamp", stamp).apply()
        return destination
    }

    @Throws(IOException::class)
    private fun copyAssets(assets: AssetManager, path: String, target: File) {
        // A path with no listed children is treated as a file and copied; any other path becomes a
        // directory and is walked recursively.
        val children = assets.list(path).orEmpty()
        if (children.isEmpty()) {
            target.parentFile?.mkdirs()
            assets.open(path).use { input ->
                FileOutputStream(target).use { input.copyTo(it) }
            }
        } else {
            target.mkdirs()
            children.forEach { copyAssets(assets, "$path/$it", File(target, it)) }
        }
    }

    @Throws(IOException::class)
    private fun pickPort(preferred: Int): Int {
        // A port counts as free if a socket can bind to it on loopback and close again; port 0
        // lets the system pick an ephemeral port.
        val local = InetAddress.getByName("127.0.0.1")
        if (preferred > 0) {
            try {
                ServerSocket(preferred, 1, local).close()
                return preferred
            } catch (busy: IOException) {
                // Preferred port is taken; fall back to an ephemeral one.
            }
        }
        return ServerSocket(0, 1, local).use { it.localPort }
    }

    private fun newSecret(): String {
        // 24 random bytes give a password of 48 lowercase hex characters.
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Filled from the `run_id`, `status`, `error` and `output_preview` keys of the dict that
     * `await_run` returns.
     */
    data class Run(val id: String, val status: String, val error: String, val output: String)

    /**
     * Asks the kernel's scheduler to wait for a run of [taskId] (up to [timeoutS] seconds).
     * Returns null when the kernel isn't running or no run id is reported.
     */
    fun awaitRun(taskId: String, since: Long, timeoutS: Int): Run? {
        if (!running) return null
        val module = Python.getInstance().getModule("agent.tools.scheduler.integration")
        val result = module.callAttr("await_run", taskId, since, timeoutS)
        /**
         * Each key is read with a default of "", so a missing key or None becomes an empty string.
         */
        val id = result.callAttr("get", "run_id", "")?.toString().orEmpty()
        if (id.isEmpty()) return null
        return Run(
            id,
            result.callAttr("get", "status", "")?.toString().orEmpty(),
            result.callAttr("get", "error", "")?.toString().orEmpty(),
            result.callAttr("get", "output_preview", "")?.toString().orEmpty(),
        )
    }
}
