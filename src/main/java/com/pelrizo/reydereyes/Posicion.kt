/*
 * Holds a chess position on 64 squares indexed rank * 8 + file, with 0 as a1 and 63 as h8, plus
 * side to move, castling rights, en passant square and move counters. legalesDesde generates moves
 * from posibles without checking for check, then keeps those after which jugar leaves the mover's
 * king unattacked. jugar copies the board and returns a new position with the castling rook, en
 * passant capture, rights and counters updated. Attack detection works backward from the target
 * square. clave produces the FEN-like key used for repetition, and deFen reads positions in.
 */
package com.pelrizo.reydereyes

import kotlin.math.abs

/**
 * Una posición de ajedrez y sus reglas. Inmutable: jugar() devuelve otra.
 * Piezas con signo (P): blancas positivas, negras negativas, 0 vacía.
 */
class Posicion private constructor(
    private val t: IntArray,
    /** true si mueven las blancas. */
    val blancas: Boolean,
    /** Enroques que quedan: 1 K, 2 Q, 4 k, 8 q. */
    private val enroques: Int,
    /** Casilla de captura al paso, o -1. */
    private val alPaso: Int,
    /** Medias jugadas desde la última captura o jugada de peón. */
    val medio: Int,
    private val numero: Int,
) {
    operator fun get(sq: Int) = t[sq]

    /**
     * Returns -1 when that king is absent.
     */
    fun rey(blancas: Boolean): Int = t.indexOf(if (blancas) P.REY else -P.REY)

    /** ¿Está en jaque el bando al que le toca? */
    fun enJaque() = enJaque(blancas)

    fun enJaque(blancas: Boolean): Boolean {
        val r = rey(blancas)
        // The r >= 0 guard means a side with no king is never in check.
        return r >= 0 && atacada(r, !blancas)
    }

    /**
     * legalesDesde returns nothing for empty squares and enemy pieces, so scanning all 64 squares
     * is enough.
     */
    fun legales(): List<Jugada> = (0..63).flatMap { legalesDesde(it) }

    fun legalesDesde(sq: Int): List<Jugada> {
        val pz = t[sq]
        if (pz == 0 || (pz > 0) != blancas) return emptyList()
        // jugar flips the side to move, so check is tested for the mover's colour explicitly.
        return posibles(sq, pz).filter { !jugar(it).enJaque(blancas) }
    }

    fun jugar(m: Jugada): Posicion {
        // The board is copied so this position stays unchanged.
        val n = t.copyOf()
        val pz = n[m.desde]
        val tipo = abs(pz)
        val signo = if (pz > 0) 1 else -1
        val captura = n[m.hasta] != 0
        // A promotion takes the mover's sign: a black pawn promoting to a queen stores -P.DAMA.
        n[m.hasta] = if (m.corona != 0) signo * m.corona else pz
        n[m.desde] = 0
        // A king moving two files is castling. White short castling goes 4→6 and moves the rook
        // 7→5; long castling goes 4→2 and moves it 0→3.
        if (tipo == P.REY && abs(m.hasta - m.desde) == 2) {
            // La torre salta al otro lado del rey.
            val (de, a) = if (m.hasta > m.desde) m.desde + 3 to m.desde + 1 else m.desde - 4 to m.desde - 1
            n[a] = n[de]; n[de] = 0
        }
        // A pawn landing on the en passant square removes the pawn behind it: white to 43 (d6)
        // clears 35 (d5).
        if (tipo == P.PEON && m.hasta == alPaso) n[m.hasta - 8 * signo] = 0
        var e = enroques
        // Touching e1 (4) clears both white rights, a1 (0) clears Q, h1 (7) clears K, and likewise
        // e8 (60), a8 (56) and h8 (63). Checking `hasta` too means capturing a rook on its home
        // square removes that right.
        for (c in intArrayOf(m.desde, m.hasta)) e = e and when (c) {
            4 -> 3.inv(); 0 -> 2.inv(); 7 -> 1.inv()
            60 -> 12.inv(); 56 -> 8.inv(); 63 -> 4.inv()
            else -> 15
        }
        // Al paso solo si un peón rival puede capturar en esa casilla.
        var paso = -1
        if (tipo == P.PEON && abs(m.hasta - m.desde) == 16) {
            val col = m.hasta % 8
            // The square is set only if an enemy pawn stands beside the pawn; the column checks
            // stop the search from wrapping to the next rank. Example: 12→28 sets 20.
            if ((col > 0 && n[m.hasta - 1] == -pz) || (col < 7 && n[m.hasta + 1] == -pz)) paso = (m.desde + m.hasta) / 2
        }
        val medio = if (tipo == P.PEON || captura) 0 else medio + 1
        // The full-move number grows after black moves.
        return Posicion(n, !blancas, e, paso, medio, if (blancas) numero else numero + 1)
    }

    /** No queda material para dar mate: reyes solos, un alfil o caballo, o alfiles de un solo color. */
    fun materialInsuficiente(): Boolean {
        // Every non-king piece on the board.
        val menores = (0..63).filter { t[it] != 0 && abs(t[it]) != P.REY }
        // A pawn, rook or queen always leaves enough material.
        if (menores.any { abs(t[it]) !in intArrayOf(P.ALFIL, P.CABALLO) }) return false
        if (menores.size <= 1) return true
        // Square colour is (rank + file) % 2: bishops on 0 and 9 give 0 and 0, the same colour.
        return menores.all { abs(t[it]) == P.ALFIL } &&
            menores.map { (it / 8 + it % 8) % 2 }.distinct().size == 1
    }

    /** Los cuatro primeros campos del FEN: la posición para la repetición. */
    fun clave(): String {
        // Ranks run from 7 down to 0 because FEN starts at rank 8.
        val filas = (7 downTo 0).joinToString("/") { f ->
            val s = StringBuilder(); var vacias = 0
            for (c in 0..7) {
                val pz = t[f * 8 + c]
                if (pz == 0) { vacias++; continue }
                if (vacias > 0) { s.append(vacias); vacias = 0 }
                s.append(LETRAS[abs(pz)].let { if (pz > 0) it.uppercaseChar() else it })
            }
            if (vacias > 0) s.append(vacias)
            s.toString()
        }
        // Bit i of `enroques` maps to the i-th letter of KQkq; when no rights remain the field
        // becomes "-".
        val enr = "KQkq".filterIndexed { i, _ -> enroques and (1 shl i) != 0 }.ifEmpty { "-" }
        // The move counters are left out so repeated positions match whatever their counts.
        return "$filas ${if (blancas) "w" else "b"} $enr ${if (alPaso < 0) "-" else P.nombreCasilla(alPaso)}"
    }

    /** ¿Ataca alguna pieza de ese color la casilla? */
    private fun atacada(sq: Int, porBlancas: Boolean): Boolean {
        // Attacker's sign: +1 for white, -1 for black.
        val s = if (porBlancas) 1 else -1
        // Un peón blanco ataca hacia arriba: está una fila por debajo.
        for (dc in intArrayOf(-1, 1)) if (pieza(sq, -s, dc) == s * P.PEON) return true
        // Knight and king steps are symmetric, so looking from the target square finds any
        // attacker.
        for ((df, dc) in SALTOS) if (pieza(sq, df, dc) == s * P.CABALLO) return true
        for ((df, dc) in REY_PASOS) if (pieza(sq, df, dc) == s * P.REY) return true
        // Only the first piece along each line matters, and it must be a slider of the right kind.
        for ((df, dc) in RECTAS) if (rayo(sq, df, dc).let { it == s * P.TORRE || it == s * P.DAMA }) return true
        for ((df, dc) in DIAGONALES) if (rayo(sq, df, dc).let { it == s * P.ALFIL || it == s * P.DAMA }) return true
        return false
    }

    /** Casilla a (df, dc) de sq, o -1 si sale del tablero. */
    private fun paso(sq: Int, df: Int, dc: Int): Int {
        // Rank and file are checked separately so a step off an edge returns -1 instead of
        // wrapping: 7 (h1) plus one file gives -1.
        val f = sq / 8 + df; val c = sq % 8 + dc
        return if (f in 0..7 && c in 0..7) f * 8 + c else -1
    }

    /**
     * Off-board squares read as empty.
     */
    private fun pieza(sq: Int, df: Int, dc: Int) = paso(sq, df, dc).let { if (it < 0) 0 else t[it] }

    /** La primera pieza en esa dirección, o 0. */
    private fun rayo(sq: Int, df: Int, dc: Int): Int {
        var q = paso(sq, df, dc)
        while (q >= 0) { if (t[q] != 0) return t[q]; q = paso(q, df, dc) }
        return 0
    }

    /** Jugadas de la pieza sin mirar si deja al rey en jaque. */
    private fun posibles(sq: Int, pz: Int): List<Jugada> {
        val out = ArrayList<Jugada>()
        val mia = pz > 0
        // On the board and either empty or holding an enemy piece.
        fun libreOEnemiga(q: Int) = q >= 0 && (t[q] == 0 || (t[q] > 0) != mia)
        when (abs(pz)) {
            P.PEON -> {
                val s = if (mia) 1 else -1
                val ultima = if (mia) 7 else 0
                fun peon(q: Int) {
                    // Reaching the last rank yields one move per promotion piece.
                    if (q / 8 == ultima) for (c in CORONAS) out.add(Jugada(sq, q, c)) else out.add(Jugada(sq, q))
                }
                val uno = paso(sq, s, 0)
                // A double step is allowed only when the first square is free.
                if (uno >= 0 && t[uno] == 0) {
                    peon(uno)
                    val dos = paso(uno, s, 0)
                    // Double steps only from the starting rank: 1 for white, 6 for black.
                    if (sq / 8 == (if (mia) 1 else 6) && t[dos] == 0) out.add(Jugada(sq, dos))
                }
                for (dc in intArrayOf(-1, 1)) {
                    val q = paso(sq, s, dc)
                    // Diagonal steps capture an enemy piece or land on the en passant square; -1
                    // never matches an on-board square.
                    if (q >= 0 && ((t[q] != 0 && (t[q] > 0) != mia) || q == alPaso)) peon(q)
                }
            }
            P.CABALLO -> SALTOS.map { (df, dc) -> paso(sq, df, dc) }.filter { libreOEnemiga(it) }.forEach { out.add(Jugada(sq, it)) }
            P.REY -> {
                REY_PASOS.map { (df, dc) -> paso(sq, df, dc) }.filter { libreOEnemiga(it) }.forEach { out.add(Jugada(sq, it)) }
                val base = if (mia) 4 else 60
                val (corto, largo) = if (mia) 1 to 2 else 4 to 8
                // The king must stand on its home square and not be in check. Each side also
                // requires its rook in place, empty squares between, and unattacked squares
                // crossed.
                if (sq == base && !atacada(sq, !mia)) {
                    if (enroques and corto != 0 && t[base + 3] == (if (mia) P.TORRE else -P.TORRE) &&
                        t[base + 1] == 0 && t[base + 2] == 0 &&
                        !atacada(base + 1, !mia) && !atacada(base + 2, !mia)) out.add(Jugada(sq, base + 2))
                    // On the long side the square next to the rook must be empty but may be
                    // attacked.
                    if (enroques and largo != 0 && t[base - 4] == (if (mia) P.TORRE else -P.TORRE) &&
                        t[base - 1] == 0 && t[base - 2] == 0 && t[base - 3] == 0 &&
                        !atacada(base - 1, !mia) && !atacada(base - 2, !mia)) out.add(Jugada(sq, base - 2))
                }
            }
            else -> {
                // Queens fall through to the else branch and get both line sets.
                val dirs = when (abs(pz)) { P.TORRE -> RECTAS; P.ALFIL -> DIAGONALES; else -> RECTAS + DIAGONALES }
                for ((df, dc) in dirs) {
                    var q = paso(sq, df, dc)
                    // A ray stops after the first piece, including it only when it is an enemy.
                    while (libreOEnemiga(q)) {
                        out.add(Jugada(sq, q))
                        if (t[q] != 0) break
                        q = paso(q, df, dc)
                    }
                }
            }
        }
        return out
    }

    companion object {
        /**
         * deFen stores a letter's index as the piece code and clave reads the letter back by that
         * code; index 0 is a space, so no letter maps to an empty square.
         */
        private const val LETRAS = " pnbrqk"
        /**
         * Queen first, so the first promotion move listed is to a queen.
         */
        private val CORONAS = intArrayOf(P.DAMA, P.TORRE, P.ALFIL, P.CABALLO)
        private val RECTAS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
        private val DIAGONALES = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
        private val REY_PASOS = RECTAS + DIAGONALES
        private val SALTOS = listOf(1 to 2, 2 to 1, -1 to 2, -2 to 1, 1 to -2, 2 to -1, -1 to -2, -2 to -1)

        fun inicial() = deFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")

        /** Lee los seis campos de un FEN; los que faltan toman su valor habitual. */
        fun deFen(fen: String): Posicion {
            // Fields are split on any run of whitespace.
            val campos = fen.trim().split(Regex("\\s+"))
            val t = IntArray(64)
            // The first FEN row is rank 8, so row i fills rank 7 - i.
            for ((i, fila) in campos[0].split("/").withIndex()) {
                var c = 0
                for (ch in fila) {
                    // A digit skips that many empty squares.
                    if (ch.isDigit()) { c += ch - '0'; continue }
                    val tipo = LETRAS.indexOf(ch.lowercaseChar())
                    // Throws IllegalArgumentException for an unknown letter, a ninth piece in a
                    // row or a ninth row.
                    require(tipo > 0 && c < 8 && i < 8) { "FEN inválido: $fen" }
                    t[(7 - i) * 8 + c] = if (ch.isUpperCase()) tipo else -tipo
                    c++
                }
            }
            // A missing castling field means no rights.
            val enr = campos.getOrElse(2) { "-" }
            return Posicion(
                t,
                campos.getOrElse(1) { "w" } != "b",
                "KQkq".withIndex().sumOf { (i, ch) -> if (ch in enr) 1 shl i else 0 },
                P.casilla(campos.getOrElse(3) { "-" }),
                campos.getOrNull(4)?.toIntOrNull() ?: 0,
                campos.getOrNull(5)?.toIntOrNull() ?: 1,
            )
        }
    }
}
