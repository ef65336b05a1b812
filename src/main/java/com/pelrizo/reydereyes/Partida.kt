package com.pelrizo.reydereyes

/**
 * Partida en curso: posición actual, historial de jugadas y reglas del final.
 */
class Partida(fen: String = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1") {

    var pos: Posicion = Posicion.deFen(fen)
        private set

    /** Jugadas ya hechas. */
    val jugadas = ArrayList<Jugada>()

    /** Cuántas veces apareció cada posición, para la repetición. */
    private val vistas = HashMap<String, Int>().apply { put(pos.clave(), 1) }

    /** ¿La jugada es legal? Si sí la hace; si no, no toca nada. */
    fun mover(m: Jugada): Boolean {
        // Rejecting before any change keeps pos, jugadas and vistas consistent.
        if (m !in pos.legales()) return false
        pos = pos.jugar(m)
        jugadas.add(m)
        val k = pos.clave()
        vistas[k] = (vistas[k] ?: 0) + 1
        return true
    }

    /** Cómo termina la partida, o NO si sigue. */
    enum class Fin { NO, JAQUE_MATE, AHOGADO, REPETICION, CINCUENTA, MATERIAL }

    fun fin(): Fin {
        val legales = pos.legales()
        // Having no legal moves is checked first, so mate or stalemate outranks the other endings.
        if (legales.isEmpty()) {
            return if (pos.enJaque()) Fin.JAQUE_MATE else Fin.AHOGADO
        }
        if (pos.materialInsuficiente()) return Fin.MATERIAL
        // Counts the current position, so a third occurrence ends the game.
        if ((vistas[pos.clave()] ?: 0) >= 3) return Fin.REPETICION
        // medio counts half-moves, so 100 means fifty moves by each side.
        if (pos.medio >= 100) return Fin.CINCUENTA
        return Fin.NO
    }

}
