package com.pelrizo.reydereyes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/** Insignia de rango dibujada a mano: la pieza del rango sobre un circulito;
 *  desde el Rey (nivel 6) cambian los colores. */
class InsigniaView(ctx: Context) : View(ctx) {

    /**
     * The setter redraws, so a level change shows at once.
     */
    var nivel = 0
        set(v) { field = v; invalidate() }

    /**
     * One Paint is reused on every draw, so style and color are reset before each shape.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        val lado = min(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        val radio = lado * 0.48f
        // Level 6 and above switch to the gold palette.
        val rey = nivel >= 6

        // anillito + circulito de fondo
        p.color = if (rey) 0xFF3A2A0A.toInt() else 0xFF2A1C10.toInt()
        c.drawCircle(cx, cy, radio, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = lado * 0.05f
        p.color = if (rey) 0xFFF2C94C.toInt() else 0xFFB08A55.toInt()
        // The ring is drawn slightly inside the disc (0.45 vs 0.48) so the stroke stays within the
        // view.
        c.drawCircle(cx, cy, lado * 0.45f, p)
        p.style = Paint.Style.FILL

        val tam = lado * 0.36f
        Piezas.dibujar(
            c, Estado.piezaDeRango(nivel),
            RectF(cx - tam, cy - lado * 0.38f, cx + tam, cy + lado * 0.34f),
            false, rey,
        )
    }
}
