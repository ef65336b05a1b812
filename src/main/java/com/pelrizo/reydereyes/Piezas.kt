package com.pelrizo.reydereyes

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs

/**
 * Piezas 100% vectoriales (sin archivos de imagen). Cada pieza es un path
 * dentro de un espacio lógico de 100x100 que se escala al cuadrado del tablero.
 * El valor signo-tipo: positivo = blanco, negativo = negro;
 * 1 peón, 2 caballo, 3 alfil, 4 torre, 5 dama, 6 rey.
 */
object Piezas {

    /**
     * Built lazily on first use and never cleared; the map is not synchronized, so drawing is
     * expected to stay on one thread (the UI thread).
     */
    private val siluetas = HashMap<Int, Path>()
    private val detalles = HashMap<Int, Path>()
    /**
     * Paints are shared and mutated per call (shader, color, alpha, width), so every draw must set
     * each property it relies on before using it.
     */
    private val relleno = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val brillo = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sombra = Paint(Paint.ANTI_ALIAS_FLAG)

    // Gradientes con volumen: marfil brillante (blancas) y ébano con
    // reflejo (negras).
    private val marfil = LinearGradient(18f, 0f, 82f, 0f,
        intArrayOf(0xFFFFFDF6.toInt(), 0xFFF6EAD2.toInt(), 0xFFE2CBA2.toInt(), 0xFFB89A6E.toInt()),
        floatArrayOf(0f, 0.35f, 0.7f, 1f), Shader.TileMode.CLAMP)
    /**
     * All body gradients span x=18..82 of the 100-unit box and clamp outside it, so the same
     * shading fits every piece regardless of its width.
     */
    private val ebano = LinearGradient(18f, 0f, 82f, 0f,
        intArrayOf(0xFF6B5D52.toInt(), 0xFF3A302A.toInt(), 0xFF1E1814.toInt(), 0xFF0B0907.toInt()),
        floatArrayOf(0f, 0.3f, 0.65f, 1f), Shader.TileMode.CLAMP)

    // Variante dorada: mismo volumen con brillos dorados.
    private val oro = LinearGradient(18f, 0f, 82f, 0f,
        intArrayOf(0xFFFFF3B0.toInt(), 0xFFF2C94C.toInt(), 0xFFC8901E.toInt(), 0xFF7A5208.toInt()),
        floatArrayOf(0f, 0.35f, 0.7f, 1f), Shader.TileMode.CLAMP)

    /**
     * Highlight band: transparent up to 22% (x=22), peak white at 32%, gone again by 44%, giving a
     * vertical sheen on the left third.
     */
    private val reflejo = LinearGradient(0f, 0f, 100f, 0f,
        intArrayOf(0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF), floatArrayOf(0.22f, 0.32f, 0.44f), Shader.TileMode.CLAMP)
    /**
     * Ground shadow centred at (54, 93), slightly right of the piece, fading to transparent at
     * radius 40.
     */
    private val sombraSuelo = RadialGradient(54f, 93f, 40f,
        intArrayOf(0x66000000, 0x00000000), null, Shader.TileMode.CLAMP)

    /**
     * p is sign-type: 0 draws nothing, |p| picks the shape and the sign picks colours; r can be
     * non-square since x and y scale separately. dorada only swaps the body fill, borders still
     * follow the sign.
     */
    fun dibujar(c: Canvas, p: Int, r: RectF, conSombra: Boolean = true, dorada: Boolean = false) {
        if (p == 0) return
        val tipo = abs(p)
        val blanca = p > 0

        // Everything below works in 0..100 logical units; save/restore keeps the caller's canvas
        // matrix untouched.
        c.save()
        c.translate(r.left, r.top)
        c.scale(r.width() / 100f, r.height() / 100f)

        if (conSombra) {
            sombra.shader = sombraSuelo
            c.drawOval(RectF(14f, 86f, 94f, 99f), sombra)
        }

        val sil = silueta(tipo)
        relleno.shader = if (dorada) oro else if (blanca) marfil else ebano
        c.drawPath(sil, relleno)
        brillo.shader = reflejo
        // Alpha applies on top of the gradient's own 0x66 peak, so black pieces get a stronger
        // sheen to stay visible on the dark fill.
        brillo.alpha = if (blanca) 120 else 200
        c.drawPath(sil, brillo)

        borde.color = if (blanca) 0xFF4A3520.toInt() else 0xFF000000.toInt()
        borde.strokeWidth = 2.6f
        c.drawPath(sil, borde)

        // Detalles finos (cabeza del caballo, ranuras, etc.) contorneados
        // encima del cuerpo de la pieza.
        detalle(tipo)?.let { det ->
            borde.color = if (blanca) 0xAA6B4C2A.toInt() else 0x99C9B9A6.toInt()
            borde.strokeWidth = 1.8f
            c.drawPath(det, borde)
        }

        // Punto del ojo en el caballo.
        if (tipo == P.CABALLO) {
            // The shader must be cleared or the eye would be painted with the body gradient
            // instead of the flat color.
            relleno.shader = null
            relleno.color = if (blanca) 0xFF3B2A1A.toInt() else 0xFFD8CBBE.toInt()
            c.drawCircle(43f, 30f, 2.6f, relleno)
        }

        c.restore()
    }

    // --- Construcción (una sola vez, cacheada) ---

    private fun silueta(tipo: Int): Path {
        // Any type outside 1..5 falls to the king shape and is cached under its own key.
        siluetas[tipo]?.let { return it }
        val p = Path()
        when (tipo) {
            P.PEON -> peon(p)
            P.TORRE -> torre(p)
            P.CABALLO -> caballo(p)
            P.ALFIL -> alfil(p)
            P.DAMA -> dama(p)
            else -> rey(p)
        }
        siluetas[tipo] = p
        return p
    }

    // Base compartida: peana redondeada de dos pisos.
    private fun base(p: Path, anchoBase: Float = 30f) {
        // Lower plinth y=82..92; upper tier is 6 units narrower on each side and overlaps it by
        // one unit (76..83) so the union has no gap.
        p.addRoundRect(RectF(50f - anchoBase, 82f, 50f + anchoBase, 92f), 4f, 4f, Path.Direction.CW)
        p.addRoundRect(RectF(50f - anchoBase + 6f, 76f, 50f + anchoBase - 6f, 83f), 3f, 3f, Path.Direction.CW)
    }

    // Fuste: cuello que se ensancha hacia la base.
    private fun cuerpo(p: Path, cuelloY: Float, anchoCuello: Float, anchoTabla: Float) {
        val bottom = 77f
        p.moveTo(50f - anchoCuello, cuelloY)
        // Sides flare from the neck at cuelloY out to ±anchoTabla at y=77, just below the base's
        // top at 76, so the shapes join.
        p.cubicTo(50f - anchoCuello, cuelloY + 14f, 50f - anchoTabla - 2f, bottom - 15f, 50f - anchoTabla, bottom)
        p.lineTo(50f + anchoTabla, bottom)
        p.cubicTo(50f + anchoTabla + 2f, bottom - 15f, 50f + anchoCuello, cuelloY + 14f, 50f + anchoCuello, cuelloY)
        p.close()
    }

    // Collar decorativo (un aro más ancho).
    private fun collar(p: Path, y: Float, ancho: Float, alto: Float = 6f) {
        p.addRoundRect(RectF(50f - ancho, y, 50f + ancho, y + alto), alto / 2f, alto / 2f, Path.Direction.CW)
    }

    private fun peon(p: Path) {
        base(p, 25f)
        cuerpo(p, 44f, 7f, 17f)
        collar(p, 40f, 14f)
        p.addCircle(50f, 27f, 13f, Path.Direction.CW)
        // Merges the overlapping contours into one outline so the stroke does not draw internal
        // seams.
        p.op(p, Path.Op.UNION)
    }

    private fun torre(p: Path) {
        base(p, 28f)
        cuerpo(p, 34f, 15f, 20f)
        collar(p, 30f, 19f)
        // Cabeza con almenas recortadas sobre la propia pieza.
        val tope = Path()
        // Notches reach y=11, above the top edge at 12, so the difference cuts clean gaps through
        // the rim: merlons 29–39, 45.5–54.5, 61–71.
        tope.addRect(29f, 12f, 71f, 31f, Path.Direction.CW)
        val muescas = Path()
        for (mx in floatArrayOf(39f, 54.5f))
            muescas.addRect(mx, 11f, mx + 6.5f, 20f, Path.Direction.CW)
        tope.op(muescas, Path.Op.DIFFERENCE)
        p.op(tope, Path.Op.UNION)
    }

    private fun alfil(p: Path) {
        base(p, 26f)
        cuerpo(p, 50f, 8f, 18f)
        collar(p, 46f, 15f)
        collar(p, 41f, 11f, 5f)
        val copa = Path()
        copa.moveTo(50f, 13f)
        copa.cubicTo(62f, 22f, 65f, 33f, 59f, 42f)
        copa.lineTo(41f, 42f)
        copa.cubicTo(35f, 33f, 38f, 22f, 50f, 13f)
        copa.close()
        copa.addCircle(50f, 10f, 5f, Path.Direction.CW)
        // Hendidura diagonal de la mitra.
        val corte = Path()
        // Slanted quadrilateral subtracted from the mitre to leave the slit; it lies wholly inside
        // the cup.
        corte.moveTo(51f, 24f); corte.lineTo(60f, 18f); corte.lineTo(62f, 22f); corte.lineTo(53f, 28f); corte.close()
        copa.op(corte, Path.Op.DIFFERENCE)
        p.op(copa, Path.Op.UNION)
    }

    private fun dama(p: Path) {
        base(p, 30f)
        cuerpo(p, 42f, 9f, 21f)
        collar(p, 38f, 16f)
        val corona = Path()
        corona.moveTo(33f, 38f); corona.lineTo(28f, 17f); corona.lineTo(39f, 27f); corona.lineTo(44f, 13f)
        corona.lineTo(50f, 25f); corona.lineTo(56f, 13f); corona.lineTo(61f, 27f); corona.lineTo(72f, 17f)
        corona.lineTo(67f, 38f); corona.close()
        // Ball tips sit on the four outer crown points; the centre point at (50, 25) gets a larger
        // ball slightly below it.
        for ((px, py) in listOf(28f to 15f, 44f to 11f, 56f to 11f, 72f to 15f))
            corona.addCircle(px, py, 4f, Path.Direction.CW)
        corona.addCircle(50f, 21f, 4.5f, Path.Direction.CW)
        p.op(corona, Path.Op.UNION)
    }

    private fun rey(p: Path) {
        base(p, 30f)
        cuerpo(p, 44f, 9f, 21f)
        collar(p, 40f, 16f)
        // Corona: dos lóbulos con una cruz encima.
        val corona = Path()
        corona.moveTo(34f, 41f)
        corona.cubicTo(27f, 33f, 30f, 22f, 41f, 23f)
        corona.cubicTo(44f, 23f, 48f, 25f, 50f, 28f)
        corona.cubicTo(52f, 25f, 56f, 23f, 59f, 23f)
        corona.cubicTo(70f, 22f, 73f, 33f, 66f, 41f)
        corona.close()
        // Cross: vertical bar 47..53 from y=4 to 26 overlapping the lobes, horizontal bar 41..59
        // at y=9..15.
        corona.addRect(47f, 4f, 53f, 26f, Path.Direction.CW)
        corona.addRect(41f, 9f, 59f, 15f, Path.Direction.CW)
        p.op(corona, Path.Op.UNION)
    }

    private fun caballo(p: Path) {
        base(p, 29f)
        // Cabeza y crin como una sola silueta, mirando hacia la izquierda.
        val cabeza = Path()
        // The knight has no cuerpo(); the head path starts and ends at y=77 so it rests on the
        // base directly.
        cabeza.moveTo(70f, 77f)
        cabeza.cubicTo(75f, 60f, 74f, 40f, 66f, 27f)   // lomo hasta la nuca
        cabeza.cubicTo(63f, 22f, 60f, 19f, 58f, 17f)   // oreja
        cabeza.lineTo(59f, 8f)                         // punta de la oreja
        cabeza.lineTo(52f, 14f)
        cabeza.lineTo(49f, 9f)                         // segunda oreja
        cabeza.lineTo(45f, 16f)
        cabeza.cubicTo(36f, 19f, 28f, 27f, 22f, 39f)   // frente hasta la quijada
        cabeza.cubicTo(18f, 45f, 20f, 52f, 26f, 53f)   // morro
        cabeza.cubicTo(30f, 54f, 33f, 51f, 36f, 49f)   // barbilla
        cabeza.cubicTo(41f, 47f, 45f, 46f, 49f, 44f)   // garganta
        cabeza.cubicTo(44f, 54f, 34f, 62f, 32f, 77f)   // pecho
        cabeza.close()
        p.op(cabeza, Path.Op.UNION)
    }

    // Líneas que el contorno NO distingue y se pintan encima (ranura de
    // la base, crin del caballo).
    private fun detalle(tipo: Int): Path? = when (tipo) {
        // Details are cached per type like the silhouettes; the knight gets mane, eye and nostril
        // lines, the others only the seam.
        P.CABALLO -> detalles[tipo] ?: Path().also { p ->
            p.moveTo(62f, 24f)
            p.cubicTo(68f, 36f, 69f, 52f, 66f, 66f)   // melena
            p.moveTo(27f, 44f); p.lineTo(30f, 45f)    // ojo abierto
            p.moveTo(31f, 51f)
            p.cubicTo(34f, 49f, 36f, 48f, 38f, 48f)   // ollar
            detalles[tipo] = p
        }
        P.PEON, P.ALFIL, P.TORRE,
        P.DAMA, P.REY -> detalles[tipo] ?: Path().also { p ->
            p.moveTo(26f, 82f); p.lineTo(74f, 82f)    // ranura de la peana
            detalles[tipo] = p
        }
        else -> null
    }
}
