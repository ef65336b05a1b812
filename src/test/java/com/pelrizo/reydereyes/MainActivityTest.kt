/*
 * Drives MainActivity offline through the lesson, local game and sound controls, with each test
 * starting already signed in.
 */
package com.pelrizo.reydereyes

import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Saving a token and a nickname in the cuenta preferences before the activity is built makes
     * it open on the menu without creating an account.
     */
    private fun abrir(): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("cuenta", 0).edit()
            .putString("token", "t").putString("apodo", "Ana").commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { esperar() }
    }

    @Test fun leccionResueltaJugadaAJugada() {
        val a = abrir()
        a.pulsar("Escuela")
        a.pulsar("La torre")
        assertTrue(a.textos().contains("en línea recta"))
        // A wrong move gets a hint and the rook stays on d4, so the next try starts from the same
        // square.
        a.tablero().jugar("d4d5")
        assertTrue(a.textos().contains("la idea es llegar a la casilla verde"))
        assertEquals(P.TORRE, a.tablero().pos[P.casilla("d4")])
        a.tablero().jugar("d4d8")
        assertTrue(a.textos().contains("¡Muy bien!"))
        // Advancing by PAUSA lets the delayed step to the next exercise run.
        esperar(MainActivity.PAUSA)
        assertTrue(a.textos().contains("Ejercicio 2 de 2"))
        a.tablero().jugar("d4h4")
        esperar(MainActivity.PAUSA)
        a.pulsar("Coronar el peón")
        a.tablero().jugar("e7e8")
        // e7e8 opens the promotion picker, and choice 0 is the queen.
        a.tablero().coronar(0)
        assertTrue(a.textos().contains("¡Coronaste!"))
    }

    @Test fun partidaEnEsteAparatoHastaElMate() {
        val a = abrir()
        a.pulsar("Jugar aquí")
        for (m in listOf("f2f3", "e7e5", "g2g4", "d8h4")) a.tablero().jugar(m)
        assertTrue(a.textos(), a.textos().contains("¡Jaque mate! Ganan las negras"))
        // After mate the board accepts no moves until Nueva partida resets it to the starting
        // position.
        assertFalse(a.tablero().puedeMover)
        a.pulsar("Nueva partida")
        assertEquals(Posicion.inicial().clave(), a.tablero().pos.clave())
        assertTrue(a.tablero().puedeMover)
    }

    @Test fun elInterruptorApagaElSonido() {
        val a = abrir()
        val s = a.todas().filterIsInstance<Switch>().first()
        s.performClick()
        assertFalse(Sonido.activo)
        // The second press turns sound back on, leaving the global flag as it was before the test.
        s.performClick()
        assertTrue(Sonido.activo)
    }
}
