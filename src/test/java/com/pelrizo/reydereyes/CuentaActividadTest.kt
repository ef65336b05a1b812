/*
 * Drives MainActivity through Robolectric against a local Servidor that is started before each
 * test and stopped after it, so every test begins with no accounts. Each test presses buttons and
 * fills fields by their visible text. It then polls the screen text with hasta until the expected
 * message shows, because replies arrive asynchronously. Other players are created through direct
 * HTTP calls. Server records are read or changed directly through the Servidor maps, either to set
 * up what the screen should show or to confirm what a press did.
 */
package com.pelrizo.reydereyes

import android.app.AlertDialog
import com.pelrizo.reydereyes.stubs.Servidor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Cuenta, perfil, avatar, amigos, avisos y clasificación, contra el stand-in del servidor. */
@RunWith(RobolectricTestRunner::class)
class CuentaActividadTest {
    private lateinit var servidor: Servidor

    @Before fun levantar() { servidor = Servidor().iniciar() }
    @After fun parar() { servidor.parar() }

    /**
     * Reads another player's own account view from the server, so the effect of Ana's actions can
     * be checked from their side.
     */
    private fun yo(token: String) = pedir("/yo", JSONObject().put("token", token).put("jugando", 0))

    /**
     * The first press with an empty field must show the nickname error. The second press trims the
     * surrounding spaces, so the header shows the bare name next to a code made of two groups of
     * three capitals or digits.
     */
    @Test fun crearCuentaMuestraElErrorYLuegoElMenu() {
        val a = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.pulsar("Crear cuenta")
        hasta("error") { a.textos().contains("Escribe un apodo") }
        a.escribir("Apodo", "  Ana ")
        a.pulsar("Crear cuenta")
        hasta("menú") { a.textos().contains("Escuela") }
        assertTrue(a.textos().contains("Ana · ${a.cuenta.codigoBonito}"))
        assertTrue(a.cuenta.codigoBonito.matches(Regex("[A-Z0-9]{3}-[A-Z0-9]{3}")))
    }

    @Test fun perfilConRangoYCambioDeApodo() {
        val a = entrar("Ana")
        otroJugador("Beto")
        // Wins are set directly on the server record. With 4 wins the screen must show rank
        // Caballo, badge level 1 and 2 wins still needed for Alfil.
        servidor.porCodigo[a.cuenta.codigo]!!.ganadas = 4
        a.pulsar("Perfil")
        hasta("perfil") { a.textos().contains("Ganadas: 4   Perdidas: 0   Tablas: 0") }
        assertTrue(a.textos().contains("Rango: Caballo"))
        assertTrue(a.textos().contains("Te faltan 2 victorias para Alfil"))
        assertEquals(1, a.todas().filterIsInstance<InsigniaView>().single().nivel)
        a.escribir("Nuevo apodo", "beto")
        a.pulsar("Cambiar apodo")
        // Beto already exists, so the lowercase beto is refused as taken.
        hasta("apodo tomado") { a.textos().contains("Ese apodo ya está en uso") }
        a.escribir("Nuevo apodo", "Anita")
        a.pulsar("Cambiar apodo")
        hasta("apodo nuevo") { a.textos().lines().contains("Anita") }
        // With the server stopped, reopening Perfil must show the connection error.
        servidor.parar()
        a.onBackPressed()
        a.pulsar("Perfil")
        hasta("sin conexión") { a.textos().contains("Sin conexión") }
    }

    @Test fun elAvatarCambiaSeDibujaYSeGuarda() {
        val a = entrar("Ana")
        a.pulsar("Perfil")
        a.pulsar("Editar avatar")
        val antes = Avatar.partes(a.cuenta.avatar)
        val fondo = Avatar.OPCIONES[0]
        a.pulsar("Fondo: ${fondo[antes[0]]}")
        // The press moves the background part one step forward and wraps by the part count. For
        // example, the last of 4 options goes back to 0. Both the button label and the AvatarView
        // must follow the change.
        val despues = antes.copyOf().also { it[0] = (it[0] + 1) % Avatar.PARTES[0] }
        assertTrue(a.textos().contains("Fondo: ${fondo[despues[0]]}"))
        assertEquals(despues.toList(), a.todas().filterIsInstance<AvatarView>().single().avatar.toList())
        a.pulsar("Guardar")
        hasta("guardado") { a.textos().contains("Avatar guardado") }
        // Saving must leave the same avatar text in the server record and in the local account.
        assertEquals(Avatar.texto(despues), servidor.porCodigo[a.cuenta.codigo]!!.avatar)
        assertEquals(Avatar.texto(despues), a.cuenta.avatar)
    }

    @Test fun amigosAceptarQuitarYBuscar() {
        val a = entrar("Ana")
        val beto = otroJugador("Beto")
        pedir("/amigos/agregar", JSONObject().put("token", beto.getString("token")).put("codigo", a.cuenta.codigo))
        a.pulsar("Amigos")
        a.cuenta.ya()
        hasta("solicitud") { a.textos().contains("Quieren ser tus amigos") }
        // Accepting must make the friendship mutual: Ana's screen lists Beto, and Beto's own list,
        // read from the server, holds Ana.
        a.pulsar("Aceptar")
        hasta("amigo") { a.textos().contains("Tus amigos") && a.textos().contains("Beto") }
        val amigosDeBeto = yo(beto.getString("token")).getJSONArray("amigos")
        assertEquals("Ana", amigosDeBeto.getJSONObject(0).getString("apodo"))
        a.pulsar("Quitar")
        hasta("sin amigos") { a.textos().contains("Aún no tienes amigos") }

        // Search matches part of a nickname, so carl finds Carla. Agregar confirms at once on
        // screen, while the request reaching Carla is awaited separately.
        val carla = otroJugador("Carla")
        a.escribir("Apodo o código", "carl")
        a.pulsar("Buscar")
        hasta("encontrada") { a.textos().contains("Carla") }
        a.pulsar("Agregar")
        assertTrue(a.textos().contains("Solicitud enviada"))
        hasta("solicitud a Carla") { yo(carla.getString("token")).getJSONArray("solicitudes").length() == 1 }
    }

    @Test fun losAvisosLlegan() {
        val a = entrar("Ana")
        val beto = otroJugador("Beto")
        pedir("/amigos/agregar", JSONObject().put("token", beto.getString("token")).put("codigo", a.cuenta.codigo))
        // Advances the paused main looper by five seconds, so work the app has scheduled runs and
        // the incoming request can turn into a dialog.
        esperar(5_000)
        hasta("diálogo") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Beto quiere ser tu amigo", shadowOf(d).message.toString())
        // The positive button accepts the request: a toast confirms it, and Beto's code appears in
        // Ana's friend set on the server.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        hasta("aviso") { ShadowToast.getTextOfLatestToast() == "¡Ya son amigos!" }
        assertTrue(servidor.porCodigo[a.cuenta.codigo]!!.amigos.contains(beto.getString("codigo")))
    }

    @Test fun clasificacionNumerada() {
        val a = entrar("Ana")
        otroJugador("Beto")
        // Beto gets 3 wins, so he must be listed first and Ana second.
        servidor.porToken.values.first { it.apodo == "Beto" }.ganadas = 3
        a.pulsar("Clasificación")
        hasta("filas") { a.textos().contains("2. Ana") }
        assertTrue(a.textos().contains("1. Beto (Caballo): 3 ganadas, 0 perdidas, 0 tablas"))
        // After the server stops, reopening the table must show the error and none of the earlier
        // rows.
        servidor.parar()
        a.onBackPressed()
        a.pulsar("Clasificación")
        hasta("sin conexión") { a.textos().contains("Sin conexión") }
        assertFalse(a.textos().contains("1. Beto"))
    }

    /**
     * Passes dialogs to Robolectric's shadowOf, so the message of the shown AlertDialog can be
     * read.
     */
    private fun shadowOf(d: AlertDialog) = org.robolectric.Shadows.shadowOf(d)
}
