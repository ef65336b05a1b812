/*
 * Holds a fixed set of chess lessons and the checks for their exercises. Each Leccion pairs a
 * title and explanation with Ejercicio items. Each Ejercicio starts from a FEN position and
 * accepts a move either through its own predicate or through a set of UCI strings. A caller plays
 * a move on a Posicion and asks acierta whether it solves the exercise; if not, porQueNo chooses
 * the feedback text. The object keeps no mutable state: lecciones is built once, when the object
 * is first accessed, and is then only read.
 */
package com.pelrizo.reydereyes

/**
 * Lecciones cortas de ajedrez, cada una con una explicación y ejercicios
 * sobre una posición del tablero.
 */
object Escuela {

    /**
     * One exercise. fen is a standard FEN string, and every exercise below sets white to move.
     * buenas holds UCI move strings, and marcar holds square names that porQueNo compares with
     * P.nombreCasilla of the move's target. When cumple is given, acierta ignores buenas and
     * porQueNo skips its marked-square branch, so marcar then matters only to whatever reads it
     * for display. The coronation exercise passes both buenas and cumple, so its cumple alone
     * decides.
     */
    class Ejercicio(
        val fen: String,
        /** Lo que se le pide al jugador. */
        val pide: String,
        /** Jugadas correctas (UCI) para resolver el ejercicio. */
        val buenas: Set<String> = emptySet(),
        /** Casillas que se resaltan en verde en el tablero. */
        val marcar: Set<String> = emptySet(),
        /** Mensaje de halago al acertar. */
        val bien: String = "¡Muy bien!",
        /** Forma alternativa de validar; si existe, reemplaza a [buenas]. */
        val cumple: ((Posicion, Jugada) -> Boolean)? = null,
        val respuesta: String? = null
    ) {
        /**
         * The elvis falls back to buenas only when cumple is null; a cumple that returns false
         * gives false with no second chance. Without cumple, the move matches if its full UCI is
         * in buenas, or if its first four characters (from and to squares) are. For example, with
         * buenas {"e7e8"}, a move whose UCI is "e7e8q" matches through take(4), while an entry
         * "e7e8q" matches only that exact promotion.
         */
        fun acierta(pos: Posicion, j: Jugada): Boolean =
            cumple?.invoke(pos, j) ?: (j.uci() in buenas || j.uci().take(4) in buenas)

    }

    /**
     * Plain holder: titulo and explicacion are text to show, and ejercicios keeps the exercises in
     * the order they are listed.
     */
    class Leccion(
        val titulo: String,
        val explicacion: String,
        val ejercicios: List<Ejercicio>
    )

    /**
     * Shorthand that passes a square name straight to P.casilla.
     */
    private fun c(nombre: String) = P.casilla(nombre)

    /**
     * Fourteen lessons, numbered 0 to 13 in the banner comments and kept in that list order. Most
     * exercises are checked by exact UCI moves. The check, mate and stalemate exercises instead
     * use cumple, which applies the move with p.jugar and tests the resulting position. For mate,
     * that means the side to move is in check and has no legal moves. The en passant exercise
     * relies on the FEN field d6: it marks the en passant target, which is what makes e5d6 a
     * capture in that position.
     */
    val lecciones = listOf(

        // ─── 0. Tablero y piezas ───
        Leccion(
            "El tablero y las piezas",
            "El ajedrez se juega en un tablero de 64 casillas, 8 filas y 8 columnas. Las " +
            "columnas tienen letras (a a h) y las filas números (1 a 8): así cada casilla " +
            "tiene nombre, como e4. Cada jugador empieza con 16 piezas: 8 peones, 2 torres, " +
            "2 caballos, 2 alfiles, 1 dama y 1 rey. Siempre empiezan las blancas, y se juega " +
            "por turnos: una jugada cada uno.",
            listOf(Ejercicio(
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
                "Empieza la partida: mueve el peón del rey dos casillas, de e2 a e4.",
                setOf("e2e4"), setOf("e4"),
                "¡Eso! Es la jugada más popular para empezar: el peón ocupa el centro."
            ))
        ),

        // ─── 1. La torre ───
        Leccion(
            "La torre",
            "La torre se mueve en línea recta, hacia adelante, hacia atrás o hacia los lados, todas las casillas que quiera mientras no haya piezas en el camino. No puede saltar.",
            listOf(
                Ejercicio("8/8/8/8/3R4/8/8/K6k w - - 0 1",
                    "Lleva la torre a la casilla verde.",
                    setOf("d4d8"), setOf("d8")),
                Ejercicio("8/8/8/8/3R4/8/8/K6k w - - 0 1",
                    "Ahora llévala hasta el otro lado, a la casilla verde.",
                    setOf("d4h4"), setOf("h4"))
            )
        ),

        // ─── 2. El alfil ───
        Leccion(
            "El alfil",
            "El alfil se mueve en diagonal, todas las casillas que quiera. Como siempre va en diagonal, un alfil nunca cambia de color: cada jugador tiene uno de casillas claras y otro de casillas oscuras.",
            listOf(
                Ejercicio("8/8/8/8/3B4/8/8/K6k w - - 0 1",
                    "Lleva el alfil a la casilla verde.",
                    setOf("d4g7"), setOf("g7")),
                Ejercicio("8/8/8/8/3B4/8/8/K6k w - - 0 1",
                    "Y ahora a esta otra.",
                    setOf("d4a7"), setOf("a7"))
            )
        ),

        // ─── 3. La dama ───
        Leccion(
            "La dama",
            "La dama es la pieza más poderosa: se mueve como la torre y como el alfil juntos, en línea recta o en diagonal, todas las casillas que quiera.",
            listOf(
                Ejercicio("8/8/8/8/3Q4/8/8/K6k w - - 0 1",
                    "Lleva la dama a la casilla verde en una sola jugada.",
                    setOf("d4h8"), setOf("h8")),
                Ejercicio("8/8/8/8/3Q4/8/8/K6k w - - 0 1",
                    "Ahora en línea recta, a esta.",
                    setOf("d4d1"), setOf("d1"))
            )
        ),

        // ─── 4. El caballo ───
        Leccion(
            "El caballo",
            "El caballo salta en forma de L: dos casillas en una dirección y una hacia el lado. Es la única pieza que puede saltar por encima de las demás.",
            listOf(
                Ejercicio("8/8/8/8/3N4/8/8/K6k w - - 0 1",
                    "Haz saltar el caballo a cualquiera de las casillas verdes.",
                    setOf("d4e6", "d4c6", "d4f5", "d4b5", "d4f3", "d4b3", "d4e2", "d4c2"),
                    setOf("e6", "c6", "f5", "b5", "f3", "b3", "e2", "c2"),
                    "¡Así salta el caballo! Desde el centro tiene 8 casillas a dónde ir."),
                Ejercicio("8/8/8/8/8/2PPP3/2PNP3/K6k w - - 0 1",
                    "El caballo está rodeado de peones, pero salta. Llévalo a la casilla verde.",
                    setOf("d2e4"), setOf("e4"), "¡Saltó por encima de los peones!")
            )
        ),

        // ─── 5. El peón ───
        Leccion(
            "El peón",
            "El peón avanza hacia adelante una casilla (desde su casilla inicial puede avanzar dos). " +
            "Nunca retrocede. Lo especial: captura en diagonal, una casilla hacia adelante. " +
            "Si hay una pieza justo delante, el peón queda bloqueado.",
            listOf(
                Ejercicio("8/8/8/8/8/8/4P3/K6k w - - 0 1",
                    "Avanza el peón dos casillas.",
                    setOf("e2e4"), setOf("e4")),
                Ejercicio("8/8/8/3n4/4P3/8/8/K6k w - - 0 1",
                    "Captura el caballo con el peón (en diagonal).",
                    setOf("e4d5"), setOf("d5"),
                    "¡Eso! El peón captura en diagonal, aunque avanza en línea recta.")
            )
        ),

        // ─── 6. Capturar ───
        Leccion(
            "Capturar",
            "Cuando una pieza llega a una casilla ocupada por una pieza del rival, la captura: " +
            "la saca del tablero. Cada pieza captura moviéndose como se mueve (salvo el peón, " +
            "que captura en diagonal). Valor aproximado: peón 1, caballo 3, alfil 3, torre 5, " +
            "dama 9. ¡El rey no se captura nunca!",
            listOf(
                Ejercicio("8/1q6/8/8/8/8/1R6/K6k w - - 0 1",
                    "Captura la dama negra con tu torre.",
                    setOf("b2b7"), setOf("b7"),
                    "¡Ganaste la dama! Es la pieza que más vale."),
                Ejercicio("8/8/2r5/8/4B3/8/8/K5k1 w - - 0 1",
                    "Captura la torre con el alfil.",
                    setOf("e4c6"), setOf("c6"))
            )
        ),

        // ─── 7. El rey y el jaque ───
        Leccion(
            "El rey y el jaque",
            "El rey se mueve una casilla en cualquier dirección. Es la pieza más importante: si " +
            "te lo atrapan, pierdes. Cuando una pieza ataca al rey se dice JAQUE, y hay que " +
            "salir del jaque de inmediato: moviendo el rey, tapando el ataque con otra pieza o " +
            "capturando a la pieza que ataca. Nunca se puede dejar al propio rey en jaque.",
            listOf(
                Ejercicio("4r2k/8/8/8/8/8/8/4K3 w - - 0 1",
                    "¡Tu rey está en jaque por la torre! Sal del jaque moviendo el rey.",
                    // La pieza movida debe ser el rey blanco y quedar fuera de jaque
                    cumple = { p, j -> p[j.desde] == P.REY && !p.jugar(j).enJaque(true) },
                    bien = "¡Bien! Saliste de la línea de la torre."),
                Ejercicio("4r2k/8/8/8/8/8/3B4/4K3 w - - 0 1",
                    "Otra vez jaque. Esta vez tápalo con el alfil.",
                    setOf("d2e3"), setOf("e3"),
                    "¡Bien tapado! El alfil se puso en medio."),
                Ejercicio("7k/8/8/8/8/8/3q4/R3K3 w - - 0 1",
                    "La dama te da jaque y está pegada a tu rey: ¡captúrala con el rey!",
                    setOf("e1d2"), setOf("d2"),
                    "¡Eso! El rey puede capturar si la pieza no está protegida.")
            )
        ),

        // ─── 8. Jaque mate ───
        Leccion(
            "Jaque mate",
            "JAQUE MATE es cuando el rey está en jaque y no hay ninguna forma de salir: ni " +
            "moverse, ni tapar, ni capturar. Quien da jaque mate gana la partida. Ese es el " +
            "objetivo del ajedrez.",
            listOf(
                Ejercicio("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1",
                    "Da jaque mate con la torre: el rey negro está encerrado por sus peones.",
                    setOf("a1a8"), setOf("a8"),
                    "¡JAQUE MATE! El rey no tiene a dónde ir. Se llama «mate del pasillo»."),
                Ejercicio("k7/7Q/1K6/8/8/8/8/8 w - - 0 1",
                    "Da jaque mate con la dama (tu rey la protege).",
                    cumple = { p, j ->
                        val q = p.jugar(j); q.enJaque() && q.legales().isEmpty()
                    },
                    bien = "¡JAQUE MATE!"),
                Ejercicio("r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 0 1",
                    "El famoso «mate del pastor»: la dama captura en f7, protegida por el alfil. ¡Hazlo!",
                    setOf("h5f7"), setOf("f7"),
                    "¡JAQUE MATE en 4 jugadas! Cuando juegues con negras, cuida la casilla f7.")
            )
        ),

        // ─── 9. Enroque ───
        Leccion(
            "El enroque",
            "El enroque es una jugada especial para poner a salvo al rey y sacar la torre: el rey " +
            "se mueve dos casillas hacia una torre y la torre salta al otro lado del rey. Se puede " +
            "si el rey y esa torre no se han movido, no hay piezas entre ellos, el rey no está en " +
            "jaque y no pasa por una casilla atacada. Para enrocar, mueve el rey dos casillas.",
            listOf(
                Ejercicio("r3k2r/pppqbppp/2np1n2/4p3/4P3/2NP1N2/PPPQBPPP/R3K2R w KQkq - 0 1",
                    "Haz el enroque corto (hacia la derecha).",
                    setOf("e1g1"), setOf("g1"),
                    "¡Enrocado! El rey quedó protegido en la esquina y la torre llegó al centro."),
                Ejercicio("r3k2r/pppqbppp/2np1n2/4p3/4P3/2NP1N2/PPPQBPPP/R3K2R w KQkq - 0 1",
                    "Ahora el enroque largo (hacia la izquierda).",
                    setOf("e1c1"), setOf("c1"))
            )
        ),

        // ─── 10. Coronación ───
        Leccion(
            "Coronar el peón",
            "Si un peón llega hasta la última fila, se convierte (corona) en la pieza que quieras, " +
            "menos en rey. Casi siempre se elige la dama, la más poderosa.",
            listOf(
                Ejercicio("8/4P3/8/8/8/8/8/K6k w - - 0 1",
                    "Avanza el peón a la última fila y elige la dama.",
                    setOf("e7e8q"), setOf("e8"),
                    "¡Coronaste! Ahora tienes otra dama.",
                    cumple = { _, j -> j.uci() == "e7e8q" })
            )
        ),

        // ─── 11. Al paso ───
        Leccion(
            "Captura al paso",
            "Una regla curiosa: si un peón rival avanza dos casillas y queda justo al lado de tu " +
            "peón, puedes capturarlo como si hubiera avanzado una sola. Solo se puede en la " +
            "jugada siguiente, si no, se pierde el derecho.",
            listOf(
                Ejercicio("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2",
                    "El peón negro acaba de avanzar dos casillas (de d7 a d5). Captúralo al paso: " +
                    "tu peón va a d6.",
                    setOf("e5d6"), setOf("d6"),
                    "¡Captura al paso! El peón de d5 salió del tablero.")
            )
        ),

        // ─── 12. Tablas: ahogado ───
        Leccion(
            "Tablas: cuando nadie gana",
            "Una partida termina en TABLAS (empate) si: el jugador al que le toca no está en " +
            "jaque pero no tiene ninguna jugada (rey AHOGADO); se repite la misma posición tres " +
            "veces; pasan 50 jugadas de cada uno sin capturas ni movimientos de peón; no queda " +
            "material para dar mate (por ejemplo, rey contra rey); o los dos jugadores lo " +
            "acuerdan. ¡Cuidado con ahogar al rey cuando vas ganando!",
            listOf(
                Ejercicio("k7/2Q5/1K6/8/8/8/8/8 w - - 0 1",
                    "Vas ganando: da jaque mate… pero OJO, no ahogues al rey negro.",
                    cumple = { p, j ->
                        val q = p.jugar(j); q.enJaque() && q.legales().isEmpty()
                    },
                    bien = "¡JAQUE MATE sin ahogar! Revisa siempre que el rey rival tenga " +
                           "jugadas o esté en jaque.")
            )
        ),

        // ─── 13. Consejos ───
        Leccion(
            "Consejos para empezar",
            "1. Controla el centro con peones (e4, d4). 2. Saca rápido los caballos y los " +
            "alfiles. 3. Enroca pronto para proteger al rey. 4. No saques la dama demasiado " +
            "pronto. 5. Antes de cada jugada pregúntate: ¿qué amenaza mi rival? En las partidas " +
            "en línea puedes activar la AYUDA para ver a dónde puede ir cada pieza.",
            listOf(
                Ejercicio("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 0 2",
                    "Saca un caballo hacia el centro (a una casilla verde).",
                    setOf("g1f3", "b1c3"), setOf("f3", "c3"),
                    "¡Buen desarrollo! El caballo de f3 además ataca el peón de e5.")
            )
        )
    )

    /** Mensaje que explica por qué la jugada no resuelve el ejercicio. */
    fun porQueNo(pos: Posicion, j: Jugada, e: Ejercicio): String {
        // The position after the move is built once, before any branch is chosen, and only the
        // stalemate branch reads it. Because every exercise position has white to move, q has
        // black to move, which is why that branch speaks of the black king.
        val q = pos.jugar(j)
        // Branches are tried top to bottom and the first match wins. For example, in the first
        // rook exercise (marcar {"d8"}), d4d5 lands on "d5", which is not marked, so the first
        // message is given. In the stalemate lesson, cumple is set, so the first branch is skipped
        // and a stalemating queen move falls through to the second. Any other failed move gets the
        // generic last message.
        return when {
            // La jugada no llega a ninguna de las casillas marcadas
            e.cumple == null && e.marcar.isNotEmpty() &&
                P.nombreCasilla(j.hasta) !in e.marcar ->
                "Esa jugada es válida, pero la idea es llegar a la casilla verde. Inténtalo otra vez."
            // This is stalemate as the lesson defines it: the side to move in q has no legal moves
            // and is not in check. In the stalemate lesson, a queen move that leaves the black
            // king with no moves and no check lands here rather than on the generic message.
            q.legales().isEmpty() && !q.enJaque() ->
                "¡Cuidado! Así el rey negro queda AHOGADO: no está en jaque pero no puede " +
                    "moverse. Eso es tablas."
            else -> "Esa no es. Lee otra vez lo que se pide e inténtalo de nuevo."
        }
    }
}
