/*
 * Runs the app's update flow under Robolectric against a local Servidor, which publishes the
 * update file (versionCode, URL, SHA-256) and the new build's bytes. Downloads go to Robolectric's
 * shadow DownloadManager. Descargas is registered for the "downloads" authority and serves
 * whatever file Descargas.archivo names. That lets terminada fake a finished download by writing
 * bytes there and marking the stored request successful. The three tests cover a matching download
 * leading to install, a hash mismatch leading to the error and browser fallback, and the
 * up-to-date, twenty-minute-throttle and offline paths.
 */
package com.pelrizo.reydereyes

import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.pelrizo.reydereyes.stubs.Servidor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Hace de proveedor de las descargas del aparato: entrega el archivo descargado. */
class Descargas : ContentProvider() {
    /**
     * The uri and mode are ignored, so every read gets the same file. Read-only matches how the
     * downloaded file is only consumed. archivo must already be set by terminada, or lateinit
     * throws.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(archivo, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The other operations answer true, null or zero. Only openFile serves data.
     */
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    /**
     * Kept in the companion so the test can set it while Robolectric creates and holds the
     * provider instance.
     */
    companion object { lateinit var archivo: File }
}

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private lateinit var servidor: Servidor
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the system DownloadManager, used to read enqueued requests and their count and
     * to set a request's status.
     */
    private val dm get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Before fun levantar() {
        // A new server per test, stopped in parar. It binds the fixed host and port from
        // BuildConfig.SERVIDOR, so the next test's server could not start on it otherwise.
        servidor = Servidor().iniciar()
        Robolectric.setupContentProvider(Descargas::class.java, "downloads")
    }
    @After fun parar() = servidor.parar()

    /**
     * The download id that the app stores in the "actualizacion" preferences, or -1 when none is
     * stored. The shadow request is looked up by it.
     */
    private fun id() = app.getSharedPreferences("actualizacion", 0).getLong("id", -1)

    /** Marca terminada la descarga, con estos bytes en su archivo. */
    private fun terminada(bytes: ByteArray) {
        // Each call writes a new temp file, and the status is set on the request whose id is
        // stored at that moment.
        Descargas.archivo = File.createTempFile("descarga", ".apk").apply { writeBytes(bytes) }
        shadowOf(dm.getRequest(id())).status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test fun elMenuDescargaVerificaEInstala() {
        val a = entrar("Ana")
        hasta("descargando") { a.textos().contains("Descargando la versión 2.0: 0 %") }
        // The enqueued request uses BuildConfig.NUEVA_URL, the same URL the server's update file
        // announces.
        assertEquals(BuildConfig.NUEVA_URL, shadowOf(dm.getRequest(id())).uri.toString())
        // Delivering exactly servidor.nueva makes the SHA-256 equal the one the server computed
        // from the same bytes.
        terminada(servidor.nueva)
        hasta("instalar") { esperar(1000); a.textos().contains("Instalar 2.0") }
        a.pulsar("Instalar 2.0")
        // Installing is checked only as the start of an ACTION_VIEW_DOWNLOADS activity.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun unHashQueNoCoincideMuestraElErrorYElNavegador() {
        val a = entrar("Ana")
        hasta("descargando") { a.textos().contains("Descargando la versión 2.0") }
        // These bytes hash differently from nueva, so the advertised sha256 no longer matches.
        terminada("otra cosa".toByteArray())
        hasta("error") { esperar(1000); a.textos().contains("Actualización: La descarga llegó incompleta") }
        a.pulsar("Abrir en el navegador")
        val i: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to BuildConfig.NUEVA_URL, i.action to i.dataString)
        // After the failed check, no request is left in the DownloadManager.
        assertEquals(0, dm.requestCount)
    }

    @Test fun alDiaSinConexionYUnaConsultaCadaVeinteMinutos() {
        // La versión instalada es la misma que la publicada.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        val a = entrar("Ana")
        hasta("al día") { a.updater.status == Updater.Status.UP_TO_DATE }
        esperar(1000)
        assertFalse(a.textos().contains("versión"))
        assertFalse(a.textos().contains("Actualización"))
        // Once a package named OLD_PACKAGE is installed, opening Perfil and going back shows the
        // option to remove it. Pressing it starts an activity whose data is the package: URI of
        // that package.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = Updater.OLD_PACKAGE })
        a.pulsar("Perfil")
        a.onBackPressed()
        a.pulsar("Quitar la versión anterior")
        assertEquals("package:${Updater.OLD_PACKAGE}", shadowOf(app).nextStartedActivity.dataString)

        // Version 3 is now published, but a check right after the previous one leaves the status
        // UP_TO_DATE.
        servidor.versionCode = 3
        a.updater.check()
        Thread.sleep(300)
        assertEquals(Updater.Status.UP_TO_DATE, a.updater.status)
        // Moving lastCheck back by reflection to 20 minutes and 1 ms ago lets the next check fetch
        // version 3 and start downloading it.
        Updater::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }
            .setLong(a.updater, System.currentTimeMillis() - 20 * 60_000L - 1)
        a.updater.check()
        hasta("nueva tras 20 min") { a.updater.status == Updater.Status.DOWNLOADING }

        // With the server stopped, a fresh Updater fails with "Sin conexión". The download
        // requested in the previous step still counts in the DownloadManager.
        servidor.parar()
        val u = Updater(app)
        u.check()
        hasta("sin conexión") { u.status == Updater.Status.FAILED }
        assertEquals("Sin conexión", u.error)
        assertTrue(dm.requestCount > 0)
    }
}
