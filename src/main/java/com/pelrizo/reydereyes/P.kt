package com.pelrizo.reydereyes

/**
 * Piezas y casillas.
 * Casillas: índice 0..63, fila 0 = rango 1, columna 0 = la a. Así e2 = 12.
 */
object P {
    // Tipos de pieza.
    const val PEON = 1
    const val CABALLO = 2
    const val ALFIL = 3
    const val TORRE = 4
    const val DAMA = 5
    const val REY = 6

    fun nombre(tipo: Int) = when (tipo) {
        PEON -> "peón"
        CABALLO -> "caballo"
        ALFIL -> "alfil"
        TORRE -> "torre"
        DAMA -> "dama"
        REY -> "rey"
        else -> ""
    }

    /** "e2" → 12, o -1 si no es una casilla. */
    fun casilla(nombre: String): Int {
        if (nombre.length != 2) return -1
        val col = nombre[0] - 'a'
        val fila = nombre[1] - '1'
        // Catches wrong letters and digits, e.g. "i1" or "a9".
        if (col !in 0..7 || fila !in 0..7) return -1
        // e.g. "e2": column 4, row 1, giving 1*8+4 = 12.
        return fila * 8 + col
    }

    /**
     * The inverse of casilla for 0..63: 12 gives 'a'+4 and '1'+1, so "e2".
     */
    fun nombreCasilla(c: Int) = "" + ('a' + c % 8) + ('1' + c / 8)
}
