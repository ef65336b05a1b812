/*
 * Checks the chess rules in Posicion and Partida with hand-made FEN positions: reading FEN,
 * castling, en passant, promotion, pins, check and each way a game can end. Positions are compared
 * through clave, which holds the first four FEN fields. Legal moves are compared by their UCI
 * text.
 */
package com.pelrizo.reydereyes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PosicionTest {
    private fun j(uci: String) = Jugada.deUci(uci)!!
    /**
     * Helpers: the legal moves as UCI text, a list of moves applied in order, and a square index
     * from its name.
     */
    private fun Posicion.uci() = legales().map { it.uci() }.toSet()
    private fun Posicion.tras(vararg m: String) = m.fold(this) { p, u -> p.jugar(j(u)) }
    private fun c(n: String) = P.casilla(n)

    @Test fun leeLosSeisCamposDelFen() {
        val p = Posicion.deFen("4k3/8/8/8/4P3/8/8/4K2R b Kq e3 5 12")
        assertFalse(p.blancas)
        assertEquals(5, p.medio)
        assertEquals(P.PEON, p[c("e4")])
        assertEquals(-P.REY, p[c("e8")])
        // clave keeps the first four fields and drops the two counters, 5 and 12.
        assertEquals("4k3/8/8/8/4P3/8/8/4K2R b Kq e3", p.clave())
        assertEquals(20, Posicion.inicial().legales().size)
    }

    @Test fun enroqueSoloConDerechoYSinJaqueEnElCamino() {
        val p = Posicion.deFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1")
        assertTrue(p.uci().containsAll(listOf("e1g1", "e1c1")))
        val q = p.jugar(j("e1g1"))
        assertEquals(P.TORRE, q[c("f1")]); assertEquals(0, q[c("h1")]); assertEquals(P.REY, q[c("g1")])
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq -", q.clave())
        // La torre que se movió y volvió ya no enroca.
        val r = p.tras("h1h2", "a8a7", "h2h1", "a7a8")
        assertEquals("r3k2r/8/8/8/8/8/8/R3K2R w Qk -", r.clave())
        assertFalse("e1g1" in r.uci())
        // Fuera de jaque, a través de una casilla atacada o hacia ella: no.
        for (fila in listOf("k3r3", "k4r2", "k5r1"))
            assertFalse(fila, "e1g1" in Posicion.deFen("$fila/8/8/8/8/8/8/4K2R w K - 0 1").uci())
    }

    @Test fun capturaAlPaso() {
        val p = Posicion.deFen("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1").jugar(j("d7d5"))
        // Black's double step lands beside the white pawn on e5, so d6 is recorded. Capturing
        // there removes the pawn on d5.
        assertEquals("4k3/8/8/3pP3/8/8/8/4K3 w - d6", p.clave())
        val q = p.jugar(j("e5d6"))
        assertEquals(0, q[c("d5")]); assertEquals(P.PEON, q[c("d6")])
        // El derecho se pierde si no se usa enseguida.
        assertFalse("e5d6" in p.tras("e1d1", "e8d8").uci())
        // Sin peón al lado no hay casilla de al paso.
        assertEquals("4k3/8/8/3p4/8/8/8/4K3 w - -", Posicion.deFen("4k3/3p4/8/8/8/8/8/4K3 b - - 0 1").jugar(j("d7d5")).clave())
    }

    @Test fun coronacionEnCuatroPiezas() {
        val p = Posicion.deFen("3r4/4P3/8/8/8/8/8/K6k w - - 0 1")
        // Both the push to e8 and the capture on d8 come with four promotion pieces, which makes
        // eight moves.
        assertEquals(setOf("e7e8q", "e7e8r", "e7e8b", "e7e8n", "e7d8q", "e7d8r", "e7d8b", "e7d8n"),
            p.legalesDesde(c("e7")).map { it.uci() }.toSet())
        assertEquals(P.CABALLO, p.jugar(j("e7e8n"))[c("e8")])
        assertEquals(-P.DAMA, Posicion.deFen("k7/8/8/8/8/8/p7/7K b - - 0 1").jugar(j("a2a1q"))[c("a1")])
    }

    @Test fun clavadaYSalidaDelJaque() {
        // The knight on e2 is pinned to its king by the rook on e8, so it has no legal moves.
        assertTrue(Posicion.deFen("4r1k1/8/8/8/8/8/4N3/4K3 w - - 0 1").legalesDesde(c("e2")).isEmpty())
        val p = Posicion.deFen("4r1k1/8/8/8/8/8/3B4/4K3 w - - 0 1")
        assertTrue(p.enJaque())
        // The rook checks down the e-file, so e2 stays attacked and d2 holds the bishop. That
        // leaves three king steps plus the bishop block on e3.
        assertEquals(setOf("e1d1", "e1f1", "e1f2", "d2e3"), p.uci())
        // El rey no puede capturar una pieza protegida.
        assertFalse("e1d2" in Posicion.deFen("7k/8/8/8/8/1n6/3q4/4K3 w - - 0 1").uci())
    }

    @Test fun mateFrenteAAhogado() {
        val mate = Partida()
        for (m in listOf("f2f3", "e7e5", "g2g4", "d8h4")) assertTrue(mate.mover(j(m)))
        assertEquals(Partida.Fin.JAQUE_MATE, mate.fin())
        assertFalse(mate.mover(j("a2a3")))
        // Black's king on a8 has no move and is not in check, which is stalemate.
        assertEquals(Partida.Fin.AHOGADO, Partida("k7/8/1QK5/8/8/8/8/8 b - - 0 1").fin())
    }

    @Test fun repeticionYCincuentaJugadas() {
        val p = Partida()
        val vuelta = listOf("g1f3", "g8f6", "f3g1", "f6g8")
        // Seven knight moves bring back the starting position a second time, and the eighth makes
        // it the third.
        for (m in vuelta + vuelta.dropLast(1)) p.mover(j(m))
        assertEquals(Partida.Fin.NO, p.fin())
        p.mover(j("f6g8"))
        assertEquals(Partida.Fin.REPETICION, p.fin())

        val q = Partida("4k3/8/8/8/8/8/4P3/R3K3 w - - 99 80")
        assertEquals(Partida.Fin.NO, q.fin())
        // The rook move takes the halfmove counter from 99 to 100, while a pawn move resets it to
        // 0.
        q.mover(j("a1a2"))
        assertEquals(Partida.Fin.CINCUENTA, q.fin())
        assertEquals(0, Partida("4k3/8/8/8/8/8/4P3/R3K3 w - - 99 80").also { it.mover(j("e2e4")) }.pos.medio)
    }

    @Test fun materialInsuficiente() {
        // Bishops on c8 and d1 both stand on light squares, which counts as insufficient. Below,
        // d8 and d1 are opposite colours, which does not.
        for (fen in listOf("4k3/8/8/8/8/8/8/4K3", "4k3/8/8/8/8/8/8/2B1K3", "4k3/8/8/8/8/8/8/1N2K3", "2b1k3/8/8/8/8/8/8/3BK3"))
            assertTrue(fen, Posicion.deFen("$fen w - - 0 1").materialInsuficiente())
        for (fen in listOf("3bk3/8/8/8/8/8/8/3BK3", "4k3/8/8/8/8/8/8/1NN1K3", "4k3/8/8/8/8/8/8/R3K3", "4k3/8/8/8/8/8/P7/4K3"))
            assertFalse(fen, Posicion.deFen("$fen w - - 0 1").materialInsuficiente())
    }
}
