/*
 * Plays online rooms with Ana in MainActivity and Beto as a second client. Beto uses his own Red,
 * and every message it receives becomes an Estado in deBeto, so the last entry shows Beto's view.
 * Beto acts by sending action objects through that socket. Ana acts by pressing buttons and
 * touching the board. Each step waits with hasta, because messages cross the local Servidor
 * asynchronously.
 */
package com.pelrizo.reydereyes

import android.app.AlertDialog
import com.pelrizo.reydereyes.stubs.Servidor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Salas y partida en línea: una jugadora en MainActivity y un rival por su propia Red. */
@RunWith(RobolectricTestRunner::class)
class EnLineaTest {
    private lateinit var servidor: Servidor
    private val deBeto = ArrayList<Estado>()
    private lateinit var beto: JSONObject
    private lateinit var redBeto: Red

    @Before fun levantar() {
        servidor = Servidor().iniciar()
        beto = otroJugador("Beto")
        redBeto = Red({ deBeto.add(Estado(it)) }, { })
    }
    @After fun parar() { redBeto.cerrar(); servidor.parar() }

    /**
     * Builds an object with accion and at most one extra field. For example, betoHace("mover",
     * "uci", "e7e5") sends accion mover plus uci e7e5.
     */
    private fun betoHace(accion: String, extra: String = "", valor: String = "") =
        redBeto.enviar(JSONObject().put("accion", accion).apply { if (extra.isNotEmpty()) put(extra, valor) })

    /**
     * Takes the room code from the line that starts with Sala. For example, Sala AB12 gives AB12.
     */
    private fun MainActivity.sala() = textos().lines().first { it.startsWith("Sala ") }.removePrefix("Sala ")

    @Test fun unaSalaDeLaListaSeUneYPerderElSocketVuelveAlMenu() {
        val a = entrar("Ana")
        // An empty code with 3 minutes opens a new public room, which Ana sees listed with the
        // host's name, time and rank.
        redBeto.conectar(beto.getString("token"), "", 3)
        hasta("sala de Beto") { deBeto.isNotEmpty() }
        a.pulsar("Jugar en línea")
        hasta("lista") { a.textos().contains("Beto · 3 min · Peón") }
        a.pulsar("Beto · 3 min · Peón")
        hasta("juego") { a.textos().contains("Juega Beto") }
        // Joining makes Ana play black, so the board is flipped and her colour is false.
        assertTrue(a.tablero().volteado)
        assertEquals(false, a.tablero().miColor)
        assertTrue(a.cuenta.jugando)
        // Losing the server must end the game: Ana returns to the menu, gets a toast with the
        // reason, and jugando is cleared.
        servidor.parar()
        hasta("menú") { a.textos().contains("Jugar en línea") }
        assertEquals("Se perdió la conexión con el servidor. Revisa tu internet.", ShadowToast.getTextOfLatestToast())
        assertFalse(a.cuenta.jugando)
    }

    @Test fun partidaPrivadaConTablasRendicionYRevancha() {
        val a = entrar("Ana")
        a.pulsar("Jugar en línea")
        a.pulsar("Crear sala de 5 min")
        hasta("espera") { a.textos().contains("Esperando rival. Código de la sala:") }
        a.pulsar("Privada: no")
        hasta("privada") { a.textos().contains("Privada: sí") }
        redBeto.conectar(beto.getString("token"), a.sala(), 5)
        // also waits until the admit button appears, then hands its text to pulsar.
        a.pulsar("Admitir a Beto".also { b -> hasta("en espera") { a.textos().contains(b) } })
        hasta("empieza") { a.textos().contains("Te toca") }

        a.tablero().jugar("e2e4")
        hasta("Beto ve e2e4") { deBeto.lastOrNull()?.ultima?.uci() == "e2e4" }
        assertTrue(deBeto.last().miTurno)
        // After e2e4, Beto's 5-minute clock runs. Two seconds of looper time leave 4:58.
        esperar(2_000)
        assertTrue(a.textos().contains("4:58"))
        betoHace("mover", "uci", "e7e5")
        // Black pieces are negative, so Beto's pawn on e5 reads as -P.PEON.
        hasta("Ana ve e7e5") { a.tablero().pos[P.casilla("e5")] == -P.PEON }
        assertTrue(a.textos().contains("1. e2e4 e7e5"))

        betoHace("tablas")
        hasta("oferta") { a.textos().contains("Beto ofrece tablas") }
        // A move made while a draw offer is pending turns the offer down and brings back the offer
        // button.
        a.tablero().jugar("g1f3")
        hasta("oferta rechazada") { a.textos().contains("Ofrecer tablas") && !a.textos().contains("ofrece tablas") }

        a.pulsar("Rendirse")
        hasta("resultado") { a.textos().contains("Ganan las negras por abandono") }
        hasta("Beto ve el final") { deBeto.last().resultado?.ganador == "b" }
        // Ana resigns as white, so black wins and the win is stored on Beto's server record.
        assertEquals(1, servidor.porCodigo[beto.getString("codigo")]!!.ganadas)

        // Both players ask for a rematch and the colours swap. Ana, who was white, now sees a
        // flipped board, and Beto is w.
        a.pulsar("Revancha")
        betoHace("revancha")
        hasta("revancha") { a.textos().contains("Juega Beto") }
        assertTrue(a.tablero().volteado)
        assertEquals("w", deBeto.last().yo)
        a.pulsar("Salir")
        assertFalse(a.cuenta.jugando)
        a.pulsar("Perfil")
        hasta("perfil") { a.textos().contains("Ganadas: 0   Perdidas: 1   Tablas: 0") }
    }

    @Test fun unaInvitacionAUnaSalaPrivadaSeUneYEsperaAlAnfitrion() {
        val a = entrar("Ana")
        // Requests in both directions make Ana and Beto friends before the invitation is sent.
        pedir("/amigos/agregar", JSONObject().put("token", beto.getString("token")).put("codigo", a.cuenta.codigo))
        pedir("/amigos/agregar", JSONObject().put("token", a.cuenta.token).put("codigo", beto.getString("codigo")))
        redBeto.conectar(beto.getString("token"), "", 10)
        hasta("sala") { deBeto.isNotEmpty() }
        betoHace("privada")
        hasta("privada") { deBeto.last().privada }
        val sala = deBeto.last().sala
        pedir("/invitar", JSONObject().put("token", beto.getString("token")).put("codigo", a.cuenta.codigo).put("mesa", sala))
        // Five seconds of looper time let the app's scheduled work pick up the invitation and show
        // its dialog.
        esperar(5_000)
        hasta("invitación") { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        hasta("esperando") { a.textos().contains("Esperando que Beto te admita") }
        hasta("Beto la ve") { deBeto.last().esperando == listOf("Ana") }
        betoHace("admitir", "apodo", "Ana")
        hasta("juego") { a.textos().contains("Juega Beto") }
        assertNull(deBeto.last().resultado)
    }
}
