package com.pelrizo.reydereyes

/**
 * Una jugada: casillas 0..63 (índice = fila*8 + columna, fila 0 = rango 1)
 * y la pieza en que corona un peón (0 = no).
 */
data class Jugada(
    val desde: Int,
    val hasta: Int,
    /** P.DAMA / TORRE / ALFIL / CABALLO, o 0 si no corona. */
    val corona: Int = 0,
) {
    /** Formato UCI: "e2e4", "e7e8q". */
    fun uci(): String {
        val n = P.nombreCasilla(desde) + P.nombreCasilla(hasta)
        return n + when (corona) {
            P.DAMA -> "q"
            P.TORRE -> "r"
            P.ALFIL -> "b"
            P.CABALLO -> "n"
            else -> ""
        }
    }

    companion object {
        fun deUci(s: String): Jugada? {
            // Needs at least two two-character squares; a fifth character, if present, is the
            // promotion.
            if (s.length < 4) return null
            val desde = P.casilla(s.substring(0, 2))
            val hasta = P.casilla(s.substring(2, 4))
            // Any malformed square rejects the whole move instead of building a Jugada.
            if (desde < 0 || hasta < 0) return null
            val corona = when (s.getOrNull(4)) {
                'q' -> P.DAMA
                'r' -> P.TORRE
                'b' -> P.ALFIL
                'n' -> P.CABALLO
                else -> 0
            }
            return Jugada(desde, hasta, corona)
        }
    }
}
