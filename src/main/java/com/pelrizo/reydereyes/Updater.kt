/*
 * Checks a published JSON for a higher versionCode, downloads the APK with the system
 * DownloadManager, and checks its SHA-256 before marking it ready. check() does the network read
 * on its own thread, then either calls descargar() to enqueue a download or revisar() when prefs
 * already hold an id for the same versionName. The caller must poll revisar() to follow progress;
 * on success it starts verificar() on another thread. The download id and version live in the
 * "actualizacion" prefs, so they survive restarts, while the volatile fields are written by worker
 * threads and read by callers.
 */
package com.pelrizo.reydereyes

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

// Auto-actualizacion: lee un json publicado con la version disponible.
// Descarga con DownloadManager y verifica sha256 antes de instalar.
class Updater(
    private val context: Context,
    private val url: String = BuildConfig.UPDATE_URL,
) {
    /**
     * Normal path is IDLE, CHECKING, then UP_TO_DATE or READY, then DOWNLOADING, then DOWNLOADED;
     * any step can end in FAILED.
     */
    enum class Status { IDLE, CHECKING, UP_TO_DATE, READY, DOWNLOADING, DOWNLOADED, FAILED }

    @Volatile var status = Status.IDLE; private set
    @Volatile var newVersion = ""; private set
    @Volatile var progress = 0f; private set
    @Volatile var error: String? = null; private set

    private var lastCheck = 0L
    /**
     * Replaced by the JSON "url" when present; openBrowser uses it even before any check.
     */
    @Volatile private var apkUrl = BuildConfig.NUEVA_URL
    /**
     * Lowercased JSON hash; if it stays empty, verificar always fails.
     */
    @Volatile private var sha = ""
    /**
     * Keeps repeated revisar() polls after success from starting a second hash thread.
     */
    @Volatile private var verificando = false

    private val prefs = context.getSharedPreferences("actualizacion", Context.MODE_PRIVATE)
    private val dm get() = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** Consulta el json y, si hay version nueva, arranca la descarga en segundo plano. */
    fun check() {
        // A check already running or a download in progress is never restarted.
        if (status != Status.IDLE && status != Status.UP_TO_DATE && status != Status.FAILED) return
        val ahora = System.currentTimeMillis()
        // After the first call, a new check needs 20 minutes (1,200,000 ms) since the last one;
        // IDLE skips this wait.
        if (ahora - lastCheck < 20 * 60 * 1000L && status != Status.IDLE) return
        lastCheck = ahora
        status = Status.CHECKING
        Thread {
            try {
                // Adding the current time makes each request URL different.
                val conn = URL("$url?t=$ahora").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 20000
                val obj = try {
                    // A non-200 reply, like a JSON or network error, ends in the catch below with
                    // FAILED.
                    if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
                    val json = conn.inputStream.bufferedReader().use { it.readText() }
                    JSONObject(json)
                } finally {
                    conn.disconnect()
                }

                val codigo = obj.getInt("versionCode")
                // An equal or lower code counts as up to date, and any stored download is removed;
                // for example, 12 against an installed 12 gives UP_TO_DATE.
                if (codigo <= context.packageManager.getPackageInfo(context.packageName, 0).versionCode) {
                    borrarDescarga()
                    status = Status.UP_TO_DATE
                    return@Thread
                }
                // Without versionName the code is used as text, for example 13 becomes "13".
                newVersion = obj.optString("versionName", codigo.toString())
                apkUrl = obj.optString("url", apkUrl)
                sha = obj.optString("sha256", "").lowercase()
                status = Status.READY

                // ya se descargo esta version? verifica y queda listo. si no, lo baja ahora.
                val yaBajada = prefs.getString("version", "") == newVersion &&
                        prefs.getLong("id", -1L) >= 0
                // revisar() needs the READY set just above, otherwise it returns at once.
                if (yaBajada) revisar() else descargar()
            } catch (_: Exception) {
                status = Status.FAILED
                error = "Sin conexión"
            }
        }.start()
    }

    fun descargar() {
        try {
            // Removes the earlier download first, so prefs only ever hold one id.
            borrarDescarga()
            // "…/rey-2.apk" gives "rey-2.apk"; a URL ending in '/' gives "actualizacion.apk".
            val nombre = apkUrl.substringAfterLast('/').ifEmpty { "actualizacion.apk" }
            val req = DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle("${context.getString(R.string.app_name)} $newVersion")
                .setDescription("Toca para instalar la actualización")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            if (Build.VERSION.SDK_INT >= 29)
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre)
            val id = dm.enqueue(req)
            // Saving the id and version lets a later check() resume through revisar() and skip a
            // new download.
            prefs.edit().putLong("id", id).putString("version", newVersion).apply()
            progress = 0f; error = null; status = Status.DOWNLOADING
        } catch (_: Exception) {
            status = Status.FAILED; error = "No se pudo descargar"
        }
    }

    /** Consulta el progreso de la descarga; si ya termino, verifica el hash. */
    fun revisar() {
        // Polling after DOWNLOADED or FAILED does nothing.
        if (status != Status.DOWNLOADING && status != Status.READY) return
        val id = prefs.getLong("id", -1L)
        if (id < 0) return
        try {
            dm.query(DownloadManager.Query().setFilterById(id)).use {
                // No row for the id means the download no longer exists in DownloadManager.
                if (!it.moveToFirst()) { status = Status.FAILED; error = "Se canceló la descarga"; return }
                val estado = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val hecho = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                when (estado) {
                    // Status stays DOWNLOADING while the hash runs; verificar sets the final
                    // state.
                    DownloadManager.STATUS_SUCCESSFUL -> { progress = 1f; status = Status.DOWNLOADING; verificar(id) }
                    DownloadManager.STATUS_FAILED -> { status = Status.FAILED; error = "No se pudo descargar" }
                    else -> {
                        status = Status.DOWNLOADING
                        // Progress only moves once the total is known; 3 MB of 12 MB gives 0.25.
                        if (total > 0) progress = (hecho.toFloat() / total).coerceIn(0f, 1f)
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /** SHA-256 del archivo descargado comparado contra el del json. */
    private fun verificar(id: Long) {
        // Check and set in one lock, so only one caller gets past.
        synchronized(this) {
            if (verificando) return
            verificando = true
        }
        Thread {
            try {
                val md = MessageDigest.getInstance("SHA-256")
                dm.openDownloadedFile(id).use { pfd ->
                    FileInputStream(pfd.fileDescriptor).use { fis ->
                        val buf = ByteArray(64 * 1024)
                        // Reads 64 KiB blocks until read returns -1.
                        while (true) { val n = fis.read(buf); if (n < 0) break; md.update(buf, 0, n) }
                    }
                }
                // Lowercase hex, the same form as sha, so the comparison matches.
                val hash = md.digest().joinToString("") { "%02x".format(it) }
                if (sha.isEmpty()) {
                    borrarDescarga(); status = Status.FAILED; error = "No se pudo comprobar la descarga"
                } else if (hash != sha) {
                    borrarDescarga(); status = Status.FAILED; error = "La descarga llegó incompleta"
                } else {
                    status = Status.DOWNLOADED
                }
            } catch (_: Exception) {
                status = Status.FAILED; error = "No se pudo comprobar la descarga"
            } finally { verificando = false }
        }.start()
    }

    /**
     * Clears both the DownloadManager entry and the saved id and version.
     */
    private fun borrarDescarga() {
        val id = prefs.getLong("id", -1L)
        if (id >= 0) try { dm.remove(id) } catch (_: Exception) {}
        prefs.edit().remove("id").remove("version").apply()
    }

    /** Abre la lista de descargas del sistema; si falla, el navegador. */
    fun instalar(activity: Activity) {
        // Opens the system downloads list, where the user taps the file to install it; falls back
        // to the browser.
        try {
            activity.startActivity(
                Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { openBrowser(activity) }
    }

    /** Plan B: abre la URL en el navegador. */
    fun openBrowser(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    /**
     * True only if the package manager finds OLD_PACKAGE; any exception means false.
     */
    val oldInstalled: Boolean
        get() = try {
            context.packageManager.getPackageInfo(OLD_PACKAGE, 0); true
        } catch (_: Exception) { false }

    /**
     * Only opens the old app's settings screen; the user must uninstall it there.
     */
    fun removeOld(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$OLD_PACKAGE"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    companion object { const val OLD_PACKAGE = "com.example.reydereyes" }
}
