/*
 * Turns an eight-number avatar code into an IntArray of choices and paints that avatar onto an
 * Android Canvas using shapes only. partes parses and checks the hyphen-joined text and falls back
 * to azar, seeded by that text, when the text is invalid; texto joins an array back into text.
 * dibujar reads each index to pick colours and shapes, and paints the layers from back to front
 * inside a circular clip. All drawing shares one fill Paint, one stroke Paint, one Path and one
 * RectF held by the object, so every step sets its colour, shader or rectangle again before use.
 */
package com.pelrizo.reydereyes

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Avatar vectorial, dibujado totalmente por codigo.
 *  Codificado como texto: 8 numeros 0-based separados por guion:
 *  fondo-piel-peinado-colorpelo-ojos-boca-accesorio-camiseta */
object Avatar {
    /**
     * Option counts per slot, in the same order as NOMBRES and OPCIONES, whose list sizes match
     * these counts; a valid index for slot i lies in 0 until PARTES[i].
     */
    val PARTES = intArrayOf(8, 6, 10, 8, 6, 6, 8, 8)
    val NOMBRES = listOf("Fondo", "Piel", "Peinado", "Color de pelo", "Ojos", "Boca", "Accesorio", "Camiseta")
    val OPCIONES = listOf(
        listOf("Turquesa", "Coral", "Lila", "Cielo", "Menta", "Durazno", "Noche", "Oro"),
        listOf("Muy clara", "Clara", "Trigueña", "Morena", "Morena oscura", "Oscura"),
        listOf("Calvo", "Corto", "Crespo", "Largo", "Cola de caballo", "Trenzas", "Cresta", "Flequillo", "Moño", "Ondulado"),
        listOf("Negro", "Castaño", "Café claro", "Rubio", "Pelirrojo", "Gris", "Azul", "Rosado"),
        listOf("Normales", "Grandes", "Felices", "Guiño", "Pestañas", "Serios"),
        listOf("Sonrisa", "Risa", "Neutra", "Sorpresa", "Lengua", "De lado"),
        listOf("Nada", "Lentes", "Gafas de sol", "Gorra", "Sombrero vueltiao", "Moño", "Audífonos", "Aretes"),
        listOf("Roja", "Azul", "Amarilla", "Verde", "Morada", "Naranja", "Negra", "Blanca")
    )

    /**
     * ARGB colour tables for slots 0, 1, 3 and 7, with one entry per option. The .toInt() is
     * needed because hex literals above Int.MAX_VALUE are Long in Kotlin.
     */
    private val FONDOS = intArrayOf(0xFF2BB3A3.toInt(), 0xFFF2836B.toInt(), 0xFFA98BE0.toInt(), 0xFF6EC1F0.toInt(), 0xFF8FD9A8.toInt(), 0xFFF8C59A.toInt(), 0xFF2E3A66.toInt(), 0xFFF2C14E.toInt())
    private val PIELES = intArrayOf(0xFFFBE3D2.toInt(), 0xFFF3CBA6.toInt(), 0xFFDDA67C.toInt(), 0xFFBD8158.toInt(), 0xFF8E5A3A.toInt(), 0xFF5C3A25.toInt())
    private val PELOS = intArrayOf(0xFF1E1B1A.toInt(), 0xFF4A2C1A.toInt(), 0xFF8A5A33.toInt(), 0xFFE7C66A.toInt(), 0xFFC2512A.toInt(), 0xFF9A9A9A.toInt(), 0xFF2F6FD8.toInt(), 0xFFE86AA6.toInt())
    private val CAMISAS = intArrayOf(0xFFD9443A.toInt(), 0xFF2F6FD8.toInt(), 0xFFF2C14E.toInt(), 0xFF2E9E5B.toInt(), 0xFF7B4FC9.toInt(), 0xFFF08A2E.toInt(), 0xFF2A2A2E.toInt(), 0xFFF2F2F2.toInt())

    fun partes(av: String?): IntArray {
        // mapNotNull drops pieces that are not numbers, so "1-x-2" becomes [1, 2] and then fails
        // the size check below instead of throwing.
        val n = av?.split("-")?.mapNotNull { it.toIntOrNull() }
        // A wrong count, any value out of range, or null all lead to azar seeded by the text, so
        // the same bad string always gives the same avatar. For example, "0-6-0-0-0-0-0-0" is
        // rejected because PARTES[1] is 6. Null is treated like an empty string, so both give one
        // shared avatar.
        if (n == null || n.size != PARTES.size || !n.withIndex().all { (i, v) -> v >= 0 && v < PARTES[i] }) return azar(av ?: "")
        return n.toIntArray()
    }

    /**
     * For arrays that pass the checks in partes, this gives back text that partes parses into the
     * same values.
     */
    fun texto(p: IntArray) = p.joinToString("-")

    fun azar(semilla: String? = null): IntArray {
        // Without a seed, each call gives a new random avatar. With a seed, equal strings give
        // equal avatars through hashCode, and so do different strings whose hashCode is the same.
        val r = if (semilla == null) Random.Default else Random(semilla.hashCode())
        // nextInt(n) returns 0 until n, so every result passes the range check in partes.
        return IntArray(PARTES.size) { r.nextInt(PARTES[it]) }
    }

    // Objetos de dibujo reutilizados entre llamadas.
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Round caps give the line-drawn eyes, mouths and lashes rounded ends.
     */
    private val trazo = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val camino = Path()
    private val r = RectF()

    // Escala los canales RGB por k (oscurece si k < 1, aclara si k > 1), conservando el alfa.
    private fun oscuro(c: Int, k: Float): Int {
        // ushr keeps alpha as 0..255 without sign extension. Example: oscuro(0xFF808080, 0.8f)
        // turns each channel 128 into 102 and keeps alpha 0xFF; with k 1.15 a channel of 240 gives
        // 276, which is clamped to 255.
        val a = c ushr 24
        var R = (c shr 16 and 0xFF); var G = (c shr 8 and 0xFF); var B = (c and 0xFF)
        R = (R * k).toInt().coerceIn(0, 255); G = (G * k).toInt().coerceIn(0, 255); B = (B * k).toInt().coerceIn(0, 255)
        return (a shl 24) or (R shl 16) or (G shl 8) or B
    }

    /** Dibuja el avatar centrado en (cx, cy) ocupando el diámetro `radio*2`. */
    fun dibujar(c: Canvas, cx: Float, cy: Float, radio: Float, av: IntArray) {
        // Every coordinate below is in a 100-unit box centred on (cx, cy), with y growing
        // downward. Example: radio 100 gives u = 2, so x(-30f) is cx - 60.
        val u = radio / 50f   // unidad = escala respecto a un radio de 50
        fun x(v: Float) = cx + v * u
        fun y(v: Float) = cy + v * u
        // dibujar does not check ranges. av needs eight indexes within PARTES, as partes or azar
        // produce, or the table lookups throw.
        val piel = PIELES[av[1]]; val pelo = PELOS[av[3]]; val peinado = av[2]

        // This save is paired with the restore after the accessories; the circular clip stays
        // active until then.
        c.save()
        // máscara circular (todo lo que se dibuje afuera se recorta)
        camino.reset(); camino.addCircle(cx, cy, radio, Path.Direction.CW); c.clipPath(camino)
        // fondo con gradiente radial
        p.shader = RadialGradient(cx - 15f * u, cy - 20f * u, radio * 1.4f,
            oscuro(FONDOS[av[0]], 1.15f), oscuro(FONDOS[av[0]], 0.8f), Shader.TileMode.CLAMP)
        // The shader is cleared because a Paint with a shader ignores its colour, which would make
        // every later color fill come out as this gradient.
        c.drawCircle(cx, cy, radio, p); p.shader = null

        // pelo trasero (algunos peinados se ven por detras de la cara/cuello)
        p.color = pelo
        // Back hair is painted before the shirt, neck and face so they cover it; only styles 3, 9,
        // 5 and 4 have a back layer.
        when (peinado) {
            3 -> { r.set(x(-30f), y(-30f), x(30f), y(40f)); c.drawRoundRect(r, 24f * u, 24f * u, p) }   // largo
            9 -> { r.set(x(-31f), y(-30f), x(31f), y(26f)); c.drawRoundRect(r, 26f * u, 26f * u, p) }    // ondulado
            5 -> { c.drawCircle(x(-27f), y(18f), 7f * u, p)
                   c.drawCircle(x(-27f), y(30f), 6f * u, p); c.drawCircle(x(27f), y(18f), 7f * u, p); c.drawCircle(x(27f), y(30f), 6f * u, p) } // trenzas a los lados
            4 -> { r.set(x(18f), y(-22f), x(36f), y(22f)); c.drawOval(r, p) }                            // cola
        }

        // camiseta con cuello redondo
        p.color = CAMISAS[av[7]]; r.set(x(-40f), y(30f), x(40f), y(80f)); c.drawRoundRect(r, 26f * u, 26f * u, p)
        // The neck covers the top of the shirt, and the collar half-disc painted next covers the
        // lower end of the neck.
        p.color = oscuro(piel, 0.88f); r.set(x(-8f), y(14f), x(8f), y(34f)); c.drawRect(r, p)           // cuello
        // The white shirt (index 7) gets a fixed light grey collar; every other shirt gets its own
        // colour at 80%.
        p.color = if (av[7] == 7) 0xFFDDDDDD.toInt() else oscuro(CAMISAS[av[7]], 0.8f)
        // With y pointing down, a sweep from 0 to 180 degrees with useCenter fills the lower
        // half-disc.
        r.set(x(-11f), y(28f), x(11f), y(38f)); c.drawArc(r, 0f, 180f, true, p)

        // orejas
        p.color = oscuro(piel, 0.93f); c.drawCircle(x(-22f), y(-2f), 6f * u, p); c.drawCircle(x(22f), y(-2f), 6f * u, p)

        // cara (con sombreado)
        p.shader = RadialGradient(x(-6f), y(-12f), 34f * u, oscuro(piel, 1.06f), oscuro(piel, 0.9f), Shader.TileMode.CLAMP)
        // The face is painted after the ears, which are centred at x ±22, so only their outer
        // halves stay visible.
        r.set(x(-22f), y(-28f), x(22f), y(24f)); c.drawOval(r, p); p.shader = null
        // mejillas
        p.color = 0x40FF6B6B; c.drawCircle(x(-13f), y(8f), 4.5f * u, p); c.drawCircle(x(13f), y(8f), 4.5f * u, p)

        // pelo por delante
        p.color = pelo
        // Front hair covers the top of the face. The half-arc from 180 to 360 degrees fills the
        // upper half of its rectangle. Style 0 matches no branch and paints no hair.
        when (peinado) {
            1, 3, 4, 5, 9 -> { r.set(x(-23f), y(-31f), x(23f), y(-3f)); c.drawArc(r, 180f, 180f, true, p)
                   if (peinado == 9) { c.drawCircle(x(-18f), y(-12f), 6f * u, p); c.drawCircle(x(18f), y(-12f), 6f * u, p) } }
            // Nine circles at 22.5-degree steps from 180 to 360 degrees lie on a radius-20 arc
            // centred at (0, -8). For example, it = 4 gives 270 degrees and a circle at (0, -28).
            2 -> { repeat(9) { val ang = Math.toRadians(180 + it * 22.5)
                    c.drawCircle(x((20 * cos(ang)).toFloat()), y((-8 + 20 * sin(ang)).toFloat()), 9f * u, p) } }
            6 -> { r.set(x(-6f), y(-42f), x(6f), y(-12f)); c.drawRoundRect(r, 6f * u, 6f * u, p) }                  // cresta
            7 -> { r.set(x(-23f), y(-31f), x(23f), y(-5f)); c.drawArc(r, 180f, 180f, true, p)
                   // The triangle adds a fringe swept across the forehead, on top of the cap of
                   // hair.
                   camino.reset(); camino.moveTo(x(-22f), y(-14f)); camino.lineTo(x(12f), y(-20f)); camino.lineTo(x(-8f), y(-4f)); camino.close()
                   c.drawPath(camino, p) }                                                                        // flequillo
            8 -> { r.set(x(-23f), y(-31f), x(23f), y(-5f)); c.drawArc(r, 180f, 180f, true, p)
                   c.drawCircle(x(0f), y(-34f), 9f * u, p) }                                                       // moño arriba
        }
        // Style 4 alone adds a hair tie near where the ponytail oval meets the head.
        if (peinado == 4) { p.color = 0xFFE5533D.toInt(); c.drawCircle(x(19f), y(-14f), 3f * u, p) }

        // ojos con brillo
        p.color = 0xFF2B1D14.toInt(); trazo.color = 0xFF2B1D14.toInt(); trazo.strokeWidth = 2.6f * u
        // lado -1 is the left eye and 1 the right eye, so ox is -8 or 8.
        for (lado in intArrayOf(-1, 1)) {
            val ox = lado * 8f
            when (av[4]) {
                0 -> c.drawCircle(x(ox), y(-2f), 2.8f * u, p)                                                      // normales
                2 -> { r.set(x(ox - 4f), y(-4f), x(ox + 4f), y(2f)); c.drawArc(r, 200f, 140f, false, trazo) }      // felices
                // The wink paints an open eye on the left and a flat line on the right; it uses
                // fixed x values instead of ox.
                3 -> if (lado < 0) c.drawCircle(x(-8f), y(-2f), 2.8f * u, p) else c.drawLine(x(5f), y(-2f), x(11f), y(-2f), trazo) // guiño
                5 -> c.drawLine(x(ox - 3f), y(-2f), x(ox + 3f), y(-2f), trazo)                                      // serios
                1, 4 -> {
                            p.color = 0xFFFFFFFF.toInt(); c.drawCircle(x(ox), y(-2f), 5f * u, p)
                            p.color = 0xFF2B1D14.toInt(); c.drawCircle(x(ox + 0.8f), y(-1.5f), 3.2f * u, p)
                            p.color = 0xFFFFFFFF.toInt(); c.drawCircle(x(ox + 1.8f), y(-3f), 1.1f * u, p)
                            // Style 4 adds two lash strokes above each large eye.
                            if (av[4] == 4) { c.drawLine(x(ox + 3f), y(-6f), x(ox + 6f), y(-9f), trazo); c.drawLine(x(ox), y(-7f), x(ox + 1f), y(-10.5f), trazo) }
                        }
            }
        }

        // boca
        p.color = 0xFF2B1D14.toInt(); trazo.strokeWidth = 2.4f * u
        // Open curves use trazo, and filled shapes use p with a dark red fill.
        when (av[5]) {
            0 -> { r.set(x(-7f), y(4f), x(7f), y(14f)); c.drawArc(r, 20f, 140f, false, trazo) }                     // sonrisa
            1 -> { r.set(x(-8f), y(5f), x(8f), y(17f)); p.color = 0xFF7A2B2B.toInt(); c.drawArc(r, 0f, 180f, true, p) } // risa
            2 -> { c.drawLine(x(-5f), y(11f), x(5f), y(11f), trazo) }                                               // neutra
            3 -> { p.color = 0xFF7A2B2B.toInt(); c.drawCircle(x(0f), y(11f), 3.5f * u, p) }                         // sorpresa
            4 -> { r.set(x(-7f), y(4f), x(7f), y(14f)); c.drawArc(r, 20f, 140f, false, trazo)
                   p.color = 0xFFE86A7A.toInt(); r.set(x(-3f), y(11f), x(3f), y(18f)); c.drawOval(r, p) }             // lengua
            // The quadratic curve rises toward the right corner, which gives the lopsided mouth.
            5 -> { camino.reset(); camino.moveTo(x(-6f), y(11f)); camino.quadTo(x(2f), y(14f), x(7f), y(7f)); c.drawPath(camino, trazo) } // de lado
        }

        // accesorios
        when (av[6]) {
            1 -> { // lentes
                // Each accessory sets the colour and width of trazo itself, because the eyes and
                // mouth have already changed them.
                trazo.color = 0xFF2B2B2B.toInt(); trazo.strokeWidth = 1.8f * u
                c.drawCircle(x(-8f), y(-2f), 6.5f * u, trazo); c.drawCircle(x(8f), y(-2f), 6.5f * u, trazo)
                c.drawLine(x(-1.5f), y(-2f), x(1.5f), y(-2f), trazo)
            }
            2 -> { // gafas de sol
                p.color = 0xFF151515.toInt()
                r.set(x(-16f), y(-8f), x(-1f), y(3f)); c.drawRoundRect(r, 4f * u, 4f * u, p)
                r.set(x(1f), y(-8f), x(16f), y(3f)); c.drawRoundRect(r, 4f * u, 4f * u, p)
                trazo.color = 0xFF151515.toInt(); trazo.strokeWidth = 2f * u
                c.drawLine(x(-1f), y(-4f), x(1f), y(-4f), trazo)
            }
            3 -> { // gorra
                // The cap colour is taken from the shirt table three places ahead. For example,
                // shirt 0 gives colour 3, and shirt 7 gives (7 + 3) % 8 = 2.
                p.color = CAMISAS[(av[7] + 3) % 8]
                r.set(x(-24f), y(-34f), x(24f), y(-8f)); c.drawArc(r, 180f, 180f, true, p)
                // The visor reaches x = 36, past the right side of the face, so the cap points
                // sideways.
                r.set(x(-4f), y(-14f), x(36f), y(-8f)); c.drawRoundRect(r, 3f * u, 3f * u, p)   // visera
            }
            4 -> { // sombrero vueltiao
                p.color = 0xFFF1E3C0.toInt(); r.set(x(-40f), y(-22f), x(40f), y(-10f)); c.drawOval(r, p) // ala
                r.set(x(-18f), y(-44f), x(18f), y(-14f)); c.drawRoundRect(r, 10f * u, 10f * u, p) // copa
                p.color = 0xFF1E1B1A.toInt()
                // The three dark bands sit at y -38, -30 and -22, each 3 units tall.
                for (i in 0..2) { r.set(x(-18f), y(-38f + i * 8f), x(18f), y(-35f + i * 8f)); c.drawRect(r, p) } // bandas
                trazo.color = 0xFF1E1B1A.toInt(); trazo.strokeWidth = 1.6f * u
                r.set(x(-36f), y(-20f), x(36f), y(-12f)); c.drawOval(r, trazo)
            }
            5 -> { // moño
                p.color = 0xFFE5533D.toInt(); c.drawCircle(x(14f), y(-24f), 5f * u, p)
                // Two triangles meet at the knot centre (14, -24) to form the loops of the bow.
                camino.reset(); camino.moveTo(x(14f), y(-24f)); camino.lineTo(x(4f), y(-31f)); camino.lineTo(x(4f), y(-17f)); camino.close(); c.drawPath(camino, p)
                camino.reset(); camino.moveTo(x(14f), y(-24f)); camino.lineTo(x(24f), y(-31f)); camino.lineTo(x(24f), y(-17f)); camino.close(); c.drawPath(camino, p)
            }
            6 -> { // audifonos
                trazo.color = 0xFF2A2A2E.toInt(); trazo.strokeWidth = 4f * u
                // useCenter false paints only the open arc of the headband over the head.
                r.set(x(-26f), y(-34f), x(26f), y(10f)); c.drawArc(r, 180f, 180f, false, trazo)
                p.color = 0xFF2A2A2E.toInt()
                r.set(x(-30f), y(-8f), x(-20f), y(8f)); c.drawRoundRect(r, 4f * u, 4f * u, p)
                r.set(x(20f), y(-8f), x(30f), y(8f)); c.drawRoundRect(r, 4f * u, 4f * u, p)
            }
            // The earrings sit at x ±22, y 6, at the lower edge of each ear.
            7 -> { p.color = 0xFFF2C14E.toInt(); c.drawCircle(x(-22f), y(6f), 2.6f * u, p); c.drawCircle(x(22f), y(6f), 2.6f * u, p) } // aretes
        }
        // Restoring the canvas removes the clip, so the ring below is not cut off.
        c.restore()
        // aro sutil
        trazo.color = 0x66FFFFFF; trazo.strokeWidth = maxOf(1f, 2f * u)
        // The ring is inset by half its stroke width so it stays inside radio. maxOf keeps it at
        // least 1 px wide: radio 20 gives u 0.4, so 0.8 becomes 1.
        c.drawCircle(cx, cy, radio - trazo.strokeWidth / 2f, trazo)
    }
}
