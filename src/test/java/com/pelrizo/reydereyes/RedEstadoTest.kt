/*
 * Checks how Red handles a replaced session and a close from the server, Estado's clocks and
 * defaults, and that a spectator's board ignores moves.
 */
package com.pelrizo.reydereyes

import android.os.SystemClock
import com.pelrizo.reydereyes.stubs.Servidor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RedEstadoTest {
    @Test fun redCallaLaSesionReemplazadaYDaLaRazonDelCierre() {
        val s = Servidor().iniciar()
        try {
            val token = otroJugador("Ana").getString("token")
            val salas = ArrayList<String>()
            val cierres = ArrayList<String>()
            // Each received state adds its room to salas, and each close adds its reason to
            // cierres.
            val red = Red({ salas.add(it.getString("sala")) }, { cierres.add(it) })
            red.conectar(token, "", 5)
            Thread.sleep(300)
            // The same token connects again. Only the room that remains may reach the callback,
            // and no close may be reported for the replaced session.
            red.conectar(token, "", 5)
            hasta("segunda sala") { salas.isNotEmpty() && s.salas.size == 1 }
            Thread.sleep(300); esperar()
            assertEquals(setOf(s.salas.keys.single()), salas.toSet())
            assertTrue(cierres.isEmpty())
            // El cierre del servidor llega con su razón.
            red.conectar(token, "ZZZZ", 5)
            hasta("cierre") { cierres.isNotEmpty() }
            assertEquals(listOf("No existe la sala ZZZZ"), cierres)
        } finally { s.parar() }
    }

    @Test fun relojSoloDelQueMueveYNuncaBajoCero() {
        val e = Estado(JSONObject().put("fase", "juego").put("turno", "b").put("yo", "w").put("relojes", JSONArray(listOf(60.0, 1.5))))
        // Robolectric's clock moves 2.5 s forward. Only black, the side to move, loses time: 1.5
        // minus 2.5 is clamped to 0, while white keeps 60.
        SystemClock.sleep(2_500)
        assertEquals(60f, e.segundos(true))
        assertEquals(0f, e.segundos(false))
        assertFalse(e.miTurno)
        assertEquals("0:00.0", Estado.reloj(e.segundos(false)))
        assertEquals("1:00", Estado.reloj(e.segundos(true)))

        // An empty object falls back to 10, white to move, the starting position, and no waiting
        // players, last move or result.
        val vacio = Estado(JSONObject())
        assertEquals(10, vacio.reloj)
        assertEquals("w", vacio.turno)
        assertEquals(Posicion.inicial().clave(), Posicion.deFen(vacio.fen).clave())
        assertTrue(vacio.esperando.isEmpty())
        assertNull(vacio.ultima)
        assertNull(vacio.resultado)
        assertEquals(0f, vacio.segundos(true))
    }

    @Test fun unEspectadorNoMueve() {
        // yo is empty, so this Estado belongs to a spectator.
        val e = Estado(JSONObject().put("fase", "juego").put("turno", "w").put("yo", ""))
        assertFalse(e.miTurno)
        val t = TableroView(RuntimeEnvironment.getApplication())
        var movio = false
        t.alMover = { movio = true }
        // With no colour set, the touches made by jugar must neither call alMover nor move the
        // pawn.
        t.miColor = null
        t.jugar("e2e4")
        assertFalse(movio)
        assertEquals(P.PEON, t.pos[P.casilla("e2")])
    }
}
