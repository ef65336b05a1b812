/*
 * Checks the lesson exercises: how a move counts as a solution, which hint a wrong move gets, and
 * that every lesson position is a legal place to start.
 */
package com.pelrizo.reydereyes

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EscuelaTest {
    private fun j(uci: String) = Jugada.deUci(uci)!!

    @Test fun aciertaPorUciPorPrefijoOPorCumple() {
        val ej = Escuela.Ejercicio("8/4P3/8/8/8/8/8/K6k w - - 0 1", "", setOf("e7e8"))
        val p = Posicion.deFen(ej.fen)
        // e7e8n passes because it begins with the listed e7e8.
        assertTrue(ej.acierta(p, j("e7e8n")))
        assertFalse(ej.acierta(p, j("a1a2")))
        // Con cumple, buenas no cuenta.
        val coronar = Escuela.lecciones[10].ejercicios[0]
        assertTrue(coronar.acierta(p, j("e7e8q")))
        assertFalse(coronar.acierta(p, j("e7e8r")))
    }

    @Test fun porQueNoDaLaRazonQueToca() {
        val torre = Escuela.lecciones[1].ejercicios[0]
        assertTrue(Escuela.porQueNo(Posicion.deFen(torre.fen), j("d4d5"), torre).contains("casilla verde"))
        val ahogo = Escuela.lecciones[12].ejercicios[0]
        val p = Posicion.deFen(ahogo.fen)
        assertTrue(Escuela.porQueNo(p, j("c7c1"), ahogo).startsWith("Esa no es"))
        assertTrue(Escuela.porQueNo(p, j("b6a6"), ahogo).contains("AHOGADO"))
    }

    /**
     * enJaque(!p.blancas) looks at the side that is not to move. A check on that king would make
     * the position impossible.
     */
    @Test fun ningunEjercicioEmpiezaConElReyQueNoJuegaEnJaque() {
        val malos = Escuela.lecciones.flatMap { it.ejercicios }.map { it.fen }
            .filter { Posicion.deFen(it).let { p -> p.enJaque(!p.blancas) } }
        assertTrue(malos.toString(), malos.isEmpty())
    }
}
