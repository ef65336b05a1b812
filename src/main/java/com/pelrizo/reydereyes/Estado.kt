/*
 * Parses one room snapshot from JSON into read-only fields, defaulting missing keys to empty
 * strings, empty lists, false flags, the starting FEN and white to move. Integer flags are true
 * only when equal to 1. Clock values are stamped with uptime at construction, so segundos can
 * subtract the time elapsed since then.
 */
package com.pelrizo.reydereyes

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/** Estado de la sala leído de un JSON. */
class Estado(j: JSONObject) {

    val sala = j.optString("sala")
    val privada = j.optInt("privada") == 1
    val fase = j.optString("fase")
    val reloj = j.optInt("reloj", 10)
    val anfitrion = j.optInt("anfitrion") == 1
    val esperando = j.optJSONArray("esperando").listaDe()

    val yo: String = j.optString("yo")
    val blancas = lado(j.optJSONObject("blancas"))
    val negras = lado(j.optJSONObject("negras"))

    val fen = j.optString("fen", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")
    val san = j.optJSONArray("san").listaDe()
    /**
     * deUci returns null for strings shorter than four characters or with an invalid square, so an
     * absent "ultima" gives null.
     */
    val ultima = Jugada.deUci(j.optString("ultima"))
    val jaque = j.optInt("jaque") == 1
    val turno = j.optString("turno", "w")

    /** Segundos de cada color (blancas, negras) en el momento de recibir el estado. */
    private val relojes = j.optJSONArray("relojes")
    /**
     * Taken once with uptime, which keeps counting monotonically regardless of wall-clock changes.
     */
    private val recibido = SystemClock.uptimeMillis()

    val resultado = j.optJSONObject("resultado")?.let {
        Resultado(
            it.optString("r"),
            it.optString("motivo"),
            it.optString("texto"),
            it.optString("ganador"),
            it.optInt("cuenta") == 1,
        )
    }

    val oferta = j.optString("oferta")
    val revancha = j.optJSONArray("revancha").listaDe()
    val subio = j.optString("subio")

    val juego get() = fase == "juego"
    val soyBlancas get() = yo == "w"
    val miTurno get() = juego && yo.isNotEmpty() && turno == yo
    /**
     * Any yo other than "w", empty included, selects the black side.
     */
    fun yoLado() = if (soyBlancas) blancas else negras
    fun rival() = if (soyBlancas) negras else blancas

    /** Segundos restantes de un color, descontando el tiempo desde que se recibió el estado. */
    fun segundos(deBlancas: Boolean): Float {
        // A missing array or entry reads as 0. Example: with relojes [300, 295], white to move and
        // 2.5 s after receipt, white gets 297.5 and black stays 295.
        val mando = relojes?.optDouble(if (deBlancas) 0 else 1, 0.0)?.toFloat() ?: 0f
        // Only the side to move in the juego phase counts down, floored at zero.
        return if (juego && (turno == "w") == deBlancas) {
            (mando - (SystemClock.uptimeMillis() - recibido) / 1000f).coerceAtLeast(0f)
        } else mando
    }

    private fun JSONArray?.listaDe(): List<String> {
        if (this == null) return emptyList()
        return List(length()) { optString(it) }
    }

    /**
     * A null object yields an empty, disconnected side with no rank.
     */
    private fun lado(o: JSONObject?) = Lado(
        apodo = o?.optString("apodo") ?: "",
        codigo = o?.optString("codigo") ?: "",
        rango = o?.optJSONObject("rango")?.let { Cuenta.rango(it) },
        conectado = (o?.optInt("conectado") ?: 0) == 1,
    )

    class Lado(
        val apodo: String,
        val codigo: String,
        val rango: Cuenta.Rango?,
        val conectado: Boolean,
    )

    class Resultado(
        val r: String,
        val motivo: String,
        val texto: String,
        val ganador: String,
        val cuenta: Boolean,
    )

    companion object {
        /** "0:07.3" abajo de 10 seg, "5:00" arriba — como un reloj de verdad. */
        fun reloj(s: Float): String =
            if (s < 10) "0:%04.1f".format(s).replace(',', '.')
            else "%d:%02d".format(s.toInt() / 60, s.toInt() % 60)

        /** Tipo de P para la pieza de cada rango. */
        fun piezaDeRango(nivel: Int) = when (nivel) {
            // Levels 0–4 map to pawn through queen; any other level, including negatives, maps to
            // REY.
            0 -> P.PEON
            1 -> P.CABALLO
            2 -> P.ALFIL
            3 -> P.TORRE
            4 -> P.DAMA
            else -> P.REY
        }
    }
}
