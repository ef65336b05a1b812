/*
 * Drives a TableroView under Robolectric through jugar, tocar and coronar, and checks which moves
 * reach alMover. The moves are collected as UCI strings in hechas. Tap-then-tap moves a piece,
 * while an illegal target, a completed drag that is then cancelled, and a move for the side the
 * player does not hold report nothing. A pawn reaching the last rank waits for a piece choice.
 */
package com.pelrizo.reydereyes

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TableroViewTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty list.
     */
    private val hechas = ArrayList<String>()
    /**
     * Each board starts from the given FEN. The position is shown and alMover is hooked before
     * preparar runs, so every move the view reports lands in hechas in UCI form.
     */
    private fun tablero(fen: String) = TableroView(RuntimeEnvironment.getApplication()).apply {
        mostrar(Posicion.deFen(fen), null, false)
        alMover = { hechas.add(it.uci()) }
        preparar()
    }

    @Test fun tocarYTocarMueveYUnDestinoIlegalSuelta() {
        val t = tablero("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")
        t.jugar("e2e5")
        assertTrue(hechas.isEmpty())
        t.jugar("e2e4")
        assertEquals(listOf("e2e4"), hechas)
        assertEquals(P.PEON, t.pos[P.casilla("e4")])
        // Ahora le toca a las negras y yo juego blancas: no se elige nada.
        t.jugar("d7d5")
        assertEquals(1, hechas.size)
    }

    @Test fun arrastrarSueltaEnLaCasillaYUnArrastreCanceladoNoMueve() {
        val t = tablero("8/8/8/8/8/8/8/K6k w - - 0 1")
        // centro gives a square's pixel centre, so the gestures land exactly on a1 and b2. The
        // MOVE halfway between them is the drag step, the same in both attempts.
        val (x0, y0) = t.centro(P.casilla("a1"))
        val (x1, y1) = t.centro(P.casilla("b2"))
        t.tocar(MotionEvent.ACTION_DOWN, x0, y0)
        t.tocar(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2)
        // Only the final event differs: CANCEL ends the drag on b2 with nothing reported, while UP
        // at the same point gives a1b2.
        t.tocar(MotionEvent.ACTION_CANCEL, x1, y1)
        assertTrue(hechas.isEmpty())
        t.tocar(MotionEvent.ACTION_DOWN, x0, y0)
        t.tocar(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2)
        t.tocar(MotionEvent.ACTION_UP, x1, y1)
        assertEquals(listOf("a1b2"), hechas)
    }

    @Test fun coronarPasaPorElSelector() {
        // A white pawn on e7 with e8 empty, and kings on a1 and h1, so e7e8 is a legal promotion.
        val t = tablero("8/4P3/8/8/8/8/8/K6k w - - 0 1")
        t.jugar("e7e8")
        assertTrue("sin elegir pieza no hay jugada", hechas.isEmpty())
        // Choice 1 of the selector is the rook, so the reported move gets the suffix r (e7e8r) and
        // the rook stands on e8.
        t.coronar(1)
        assertEquals(listOf("e7e8r"), hechas)
        assertEquals(P.TORRE, t.pos[P.casilla("e8")])
    }
}
