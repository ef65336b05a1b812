/*
 * Draws a square chess board and lets the local player make moves by tapping or dragging. The wood
 * frame, squares and labels are painted once into a cached bitmap. onDraw then layers highlights,
 * pieces, destination marks, a short glide animation and the promotion picker on top of it.
 * Touches pick a square of the local color, take its moves from pos.legalesDesde, and either
 * finish a move through hacer or open the promotion picker held in coronando. mostrar and hacer
 * both replace pos and clear any selection, so selection state never outlives the position it came
 * from.
 */
package com.pelrizo.reydereyes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Tablero dibujado con Canvas. Recibe una Posicion y avisa cuando el usuario
 * mueve. No aplica reglas: solo resalta los destinos legales que le da
 * Posicion.legalesDesde.
 */
class TableroView(context: Context) : View(context) {

    /** Al terminar una tirada valida (completa, con pieza de corona elegida). */
    var alMover: ((Jugada) -> Unit)? = null

    /**
     * Changed only through mostrar, which also clears the selection, the destinations and any open
     * promotion picker.
     */
    var pos: Posicion = Posicion.inicial()
        private set

    /** true yo juego blancas, false negras, null espectador. */
    var miColor: Boolean? = true

    /** Mostrar resaltado de los destinos de la pieza elegida. */
    var ayuda = true

    /** Si falso, las piezas no se mueven. */
    var puedeMover = true

    /** Casillas marcadas desde afuera. */
    var marcadas: Set<Int> = emptySet()
        set(v) { field = v; invalidate() }
    /**
     * The move shown with gold on its two squares; null highlights nothing.
     */
    private var ultima: Jugada? = null

    /**
     * Square colors and the file and rank labels are baked into the cached bitmap, so flipping
     * must drop it and force a repaint.
     */
    var volteado = false
        set(v) { field = v; fondo = null; invalidate() }
    /**
     * -1 means nothing is selected. destinos may hold several moves to the same square, one per
     * promotion piece.
     */
    private var elegida = -1
    private var destinos: List<Jugada> = emptyList()
    /**
     * True from a touch down on one of the player's own pieces until the matching up or cancel.
     * arrX and arrY hold the latest finger position in view pixels.
     */
    private var arrastre = false
    private var arrX = 0f
    private var arrY = 0f

    // Geometria (se recalcula al preparar el fondo)
    private var lado = 0f
    /**
     * casilla is one square's side and marco is the frame width. For example, lado 800 gives marco
     * 36 and casilla (800 - 72) / 8 = 91.
     */
    private var casilla = 0f
    private var marco = 0f
    private var fondo: Bitmap? = null   // tablero pintado una sola vez (con veta)

    // Animacion del ultimo movimiento (la pieza "planea" al hueco)
    private var animDesde = -1
    /**
     * -1 means no animation is running. onDraw sets it back once the glide ends.
     */
    private var animHasta = -1
    private var animPieza = 0
    private var animTorre: Pair<Int, Int>? = null   // (de, a) de la torre del enroque
    /**
     * Start time on the uptime clock; onDraw turns elapsed time into the fraction t.
     */
    private var animInicio = 0L
    /**
     * Holds one of several moves that share a target square. The chosen piece is later put into it
     * with copy(corona = ...).
     */
    private var coronando: Jugada? = null   // eligiendo pieza al coronar

    /**
     * The animated piece is read from the new position at hasta, because the move has already been
     * applied there. A null jugada still replaces pos and clears the highlight.
     */
    fun mostrar(nueva: Posicion, jugada: Jugada?, animar: Boolean) {
        if (animar && jugada != null) {
            animDesde = jugada.desde; animHasta = jugada.hasta
            animPieza = nueva.get(jugada.hasta)
            animTorre = null
            // la torre tambien planea: el rey llego a m±2, la torre vino del borde
            if (abs(animPieza) == P.REY && abs(jugada.hasta - jugada.desde) == 2) {
                // For example, king 4 to 6 moves the rook 7 to 5, and king 4 to 2 moves it 0 to 3.
                animTorre = if (jugada.hasta > jugada.desde) (jugada.desde + 3) to (jugada.desde + 1)
                            else (jugada.desde - 4) to (jugada.desde - 1)
            }
            animInicio = SystemClock.uptimeMillis()
        }
        pos = nueva; ultima = jugada
        elegida = -1; destinos = emptyList(); coronando = null
        invalidate()
    }

    /**
     * Length of the glide in milliseconds.
     */
    private val ANIM_MS = 220L
    /**
     * One Paint is shared by all drawing. Code that sets a shader resets it to null afterwards, so
     * later fills use a plain color.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused rectangle for squares and piece bounds. It is shadowed by a local r inside casillaEn.
     */
    private val r = RectF()

    override fun onMeasure(w: Int, h: Int) {
        // Keeps the view square by using the smaller side. When the height is 0 it falls back to
        // the width, so w 1080, h 0 gives 1080x1080.
        val size = min(MeasureSpec.getSize(w), if (MeasureSpec.getSize(h) > 0) MeasureSpec.getSize(h) else MeasureSpec.getSize(w))
        setMeasuredDimension(size, size)
    }

    /**
     * Geometry and bitmap are rebuilt on the next onDraw.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { fondo = null }

    /**
     * File is c % 8 and rank is c / 8, and rank 0 is drawn at the bottom unless flipped. For
     * example, c = 12 unflipped gives x = marco + 4·casilla and y = marco + 6·casilla.
     */
    private fun xDe(c: Int) = marco + (if (volteado) 7 - c % 8 else c % 8) * casilla
    private fun yDe(c: Int) = marco + (if (volteado) c / 8 else 7 - c / 8) * casilla

    /**
     * Inverse of xDe/yDe, returning -1 off the board. The x < marco and y < marco checks are
     * needed because toInt truncates toward zero, so points just left of or above the board would
     * otherwise map to file or rank 0.
     */
    private fun casillaEn(x: Float, y: Float): Int {
        val f = ((x - marco) / casilla).toInt(); val r = ((y - marco) / casilla).toInt()
        if (x < marco || y < marco || f !in 0..7 || r !in 0..7) return -1
        // For example, unflipped f = 4, r = 6 gives (7 - 6)·8 + 4 = 12.
        return if (volteado) r * 8 + (7 - f) else (7 - r) * 8 + f
    }

    /**
     * Also sets lado, marco and casilla, which every coordinate helper reads. onDraw calls it
     * before drawing anything.
     */
    private fun prepararFondo() {
        lado = min(width, height).toFloat()
        marco = lado * 0.045f
        casilla = (lado - 2 * marco) / 8f
        // Sized to the whole view, at least 1 pixel each way so createBitmap gets valid
        // dimensions.
        val bmp = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val rnd = Random(1851)   // la veta siempre igual: no "tiembla"

        // madera del marco: gradiente rico + vetas onduladas
        p.shader = LinearGradient(0f, 0f, lado, lado,
            intArrayOf(0xFF4A2C17.toInt(), 0xFF2E1A0D.toInt(), 0xFF3D2412.toInt()), null, Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(0f, 0f, lado, lado), marco * 0.6f, marco * 0.6f, p)
        p.shader = null
        // Draws 70 grain lines over the full frame. The squares painted next cover the middle.
        veta(c, RectF(0f, 0f, lado, lado), true, 0x22000000, 0x14FFE0B0, rnd, 70)

        // casillas: gradiente suave + vetas finas de madera
        for (sq in 0..63) {
            val x = xDe(sq); val y = yDe(sq)
            // Rank plus file odd. Square 0 has an even sum, so it takes the second, darker
            // gradient pair.
            val oscura = (sq / 8 + sq % 8) % 2 == 1
            r.set(x, y, x + casilla, y + casilla)
            // The paint's alpha also applies to the shader, so an opaque color keeps the gradient
            // fully opaque.
            p.color = 0xFF000000.toInt()
            p.shader = LinearGradient(x, y, x + casilla, y + casilla,
                if (oscura) intArrayOf(0xFFF0D7AE.toInt(), 0xFFE2C291.toInt())
                else intArrayOf(0xFF9A6233.toInt(), 0xFF7A4724.toInt()),
                null, Shader.TileMode.CLAMP)
            c.drawRect(r, p)
            p.shader = null
            // Grain direction alternates by square parity, with 9 lines per square.
            veta(c, r, sq % 2 == 0, if (oscura) 0x1E8A5A2B else 0x30331A08,
                 if (oscura) 0x18FFFFFF else 0x14FFD8A8, rnd, 9)
        }

        // filete + rotulos
        p.style = Paint.Style.STROKE
        // The stroke scales with the board. The second, translucent outline sits 1.5 stroke widths
        // outside the dark one.
        p.strokeWidth = lado * 0.004f
        p.color = 0xFF1A0E06.toInt()
        c.drawRect(marco, marco, lado - marco, lado - marco, p)
        p.color = 0x55E8C48A
        c.drawRect(marco - p.strokeWidth * 1.5f, marco - p.strokeWidth * 1.5f,
                   lado - marco + p.strokeWidth * 1.5f, lado - marco + p.strokeWidth * 1.5f, p)
        p.style = Paint.Style.FILL
        p.color = 0xFFE8C48A.toInt()
        p.textSize = marco * 0.62f
        p.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        p.textAlign = Paint.Align.CENTER
        // Letters run along the bottom frame and numbers down the left frame. When flipped,
        // letters read h to a and numbers 1 to 8 from the top.
        for (i in 0..7) {
            val col = if (volteado) 7 - i else i
            c.drawText(('a' + col).toString(), marco + (i + 0.5f) * casilla, lado - marco * 0.28f, p)
            c.drawText(((if (volteado) i else 7 - i) + 1).toString(),
                       marco * 0.5f, marco + (i + 0.5f) * casilla + p.textSize * 0.35f, p)
        }
        // leve luz global arriba-izquierda para dar volumen
        p.color = 0xFF000000.toInt()
        // A white-to-transparent diagonal over the top-left 70% adds soft light.
        p.shader = LinearGradient(0f, 0f, lado * 0.7f, lado * 0.7f,
            intArrayOf(0x22FFFFFF, 0x00FFFFFF), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, lado, lado, p)
        p.shader = null
        fondo = bmp
    }

    /** Vetas onduladas, clipeadas al area. horizontal = onda a lo largo de X. */
    private fun veta(c: Canvas, area: RectF, horizontal: Boolean, oscura: Int, clara: Int, rnd: Random, n: Int) {
        c.save(); c.clipRect(area); p.style = Paint.Style.STROKE
        val largo = if (horizontal) area.width() else area.height()
        val anchoA = if (horizontal) area.height() else area.width()
        repeat(n) {
            p.color = if (rnd.nextInt(3) == 0) clara else oscura
            p.strokeWidth = lado * (0.0015f + rnd.nextFloat() * 0.003f)
            val base = rnd.nextFloat() * anchoA
            // base places the wave across the area. The amplitude is 1 to 5 percent of that width.
            val amp = (0.01f + rnd.nextFloat() * 0.04f) * anchoA
            val fase = rnd.nextFloat() * 6.28f
            val path = Path()
            var d = 0f
            while (d <= largo) {
                // About 1.3 wave cycles over the length, shifted by a random phase.
                val off = base + sin(d / largo * 6.28f * 1.3f + fase) * amp
                val (px, py) = if (horizontal) area.left + d to area.top + off
                               else area.left + off to area.top + d
                if (d == 0f) path.moveTo(px, py) else path.lineTo(px, py)
                d += largo / 24f
            }
            c.drawPath(path, p)
        }
        p.style = Paint.Style.FILL
        c.restore()
    }

    /**
     * Layers go from bottom to top: background, last move, check halo, marked squares, selection,
     * pieces, destination marks, gliding pieces, dragged piece, promotion picker.
     */
    override fun onDraw(c: Canvas) {
        // A width change also rebuilds, which catches resizes that came after the bitmap was made.
        if (fondo == null || fondo?.width != width) prepararFondo()
        c.drawBitmap(fondo!!, 0f, 0f, null)

        // ultimo movimiento: dorado sobre la casilla
        ultima?.let { j ->
            for (q in intArrayOf(j.desde, j.hasta)) resaltar(c, q, 0x66F5C542)
        }
        // rey en jaque: halo rojizo radial
        if (pos.enJaque()) {
            // The king of the side to move; a negative result skips the halo.
            val rey = pos.rey(pos.blancas)
            if (rey >= 0) {
                val cx = xDe(rey) + casilla / 2f; val cy = yDe(rey) + casilla / 2f
                p.color = 0xFF000000.toInt()
                // Red fades to transparent at 0.7 squares from the center. Drawing only the
                // square's rectangle clips the halo to that square.
                p.shader = RadialGradient(cx, cy, casilla * 0.7f,
                    intArrayOf(0xEEFF1A1A.toInt(), 0x88FF1A1A.toInt(), 0x00FF1A1A), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
                c.drawRect(xDe(rey), yDe(rey), xDe(rey) + casilla, yDe(rey) + casilla, p)
                p.shader = null
            }
        }
        // casillas marcadas: difuso verde + marco
        for (q in marcadas) {
            resaltar(c, q, 0x5544FF88)
            // The stroke is inset by half its width so the outline stays inside the square.
            p.style = Paint.Style.STROKE; p.strokeWidth = casilla * 0.06f; p.color = 0xCC2EE66B.toInt()
            c.drawRect(xDe(q) + p.strokeWidth / 2, yDe(q) + p.strokeWidth / 2,
                xDe(q) + casilla - p.strokeWidth / 2, yDe(q) + casilla - p.strokeWidth / 2, p)
            p.style = Paint.Style.FILL
        }
        // seleccion
        if (elegida >= 0) resaltar(c, elegida, 0x7746A3FF)

        // piezas (la del ultimo movimiento "planea" durante la animacion)
        val t = ((SystemClock.uptimeMillis() - animInicio).toFloat() / ANIM_MS).coerceIn(0f, 1f)
        val anim = animHasta >= 0 && t < 1f
        for (sq in 0..63) {
            val pz = pos.get(sq)
            if (pz == 0) continue
            // These pieces are drawn later at their gliding positions instead of on their squares.
            if (anim && sq == animHasta) continue
            if (anim && sq == animTorre?.second) continue
            if (arrastre && sq == elegida) continue   // la pieza se sigue al dedo
            pieza(c, pz, xDe(sq), yDe(sq), 1f)
        }
        // puntos de destino (con rings bien claros en capturas)
        if (ayuda && elegida >= 0) {
            // una marca por casilla (las coronaciones repiten destino)
            val hastas = destinos.distinctBy { it.hasta }
            // An occupied destination gets a ring. An empty one gets a small dot.
            for (j in hastas) {
                val cx = xDe(j.hasta) + casilla / 2f; val cy = yDe(j.hasta) + casilla / 2f
                if (pos.get(j.hasta) != 0) {
                    p.style = Paint.Style.STROKE; p.strokeWidth = casilla * 0.08f; p.color = 0x99202020.toInt()
                    c.drawCircle(cx, cy, casilla * 0.44f, p); p.style = Paint.Style.FILL
                } else { p.color = 0x77202020; c.drawCircle(cx, cy, casilla * 0.15f, p) }
            }
        }
        if (anim) {
            // Ease-out curve: t = 0.5 gives e = 0.75.
            val e = 1f - (1f - t) * (1f - t)   // ease-out
            animTorre?.let { (de, a) ->
                pieza(c, pos.get(a), lerp(xDe(de), xDe(a), e), lerp(yDe(de), yDe(a), e), 1f)
            }
            // Drawn 6% larger. postInvalidateOnAnimation asks for another frame until t reaches 1.
            pieza(c, animPieza, lerp(xDe(animDesde), xDe(animHasta), e), lerp(yDe(animDesde), yDe(animHasta), e), 1.06f)
            postInvalidateOnAnimation()
        } else if (animHasta >= 0) animHasta = -1

        // pieza arrastrada, agrandada, siguiendo el dedo
        if (arrastre && elegida >= 0) pieza(c, pos.get(elegida), arrX - casilla * 0.6f, arrY - casilla * 0.95f, 1.2f)

        // selector de corona
        coronando?.let { dibujarCoronacion(c, it) }
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    private fun resaltar(c: Canvas, sq: Int, color: Int) {
        p.color = color
        c.drawRect(xDe(sq), yDe(sq), xDe(sq) + casilla, yDe(sq) + casilla, p)
    }

    private fun pieza(c: Canvas, pz: Int, x: Float, y: Float, escala: Float) {
        // At scale 1 this leaves a 5% margin on each side; with casilla 100, m = 5. At 1.2, m =
        // -4, so the piece grows past the square. The piece is also raised by 2% of a square.
        val m = casilla * (1f - 0.9f * escala) / 2f
        r.set(x + m, y + m - casilla * 0.02f, x + casilla - m, y + casilla - m - casilla * 0.02f)
        Piezas.dibujar(c, pz, r)
    }

    /** Piezas del selector de corona. */
    private val opcionesCorona = intArrayOf(P.DAMA, P.TORRE, P.ALFIL, P.CABALLO)

    private fun rectCorona(i: Int): RectF {
        // Four boxes, each 1.25 squares wide with 0.3-square gaps, centered on the board. With
        // casilla 100 and lado 872 the row is 590 wide and starts at x = 141.
        val anchoPieza = casilla * 1.25f
        val top = lado / 2f - anchoPieza / 2f
        val startX = (lado - (4f * anchoPieza + casilla * 0.3f * 3)) / 2f
        val left = startX + i * (anchoPieza + casilla * 0.3f)
        return RectF(left, top, left + anchoPieza, top + anchoPieza)
    }

    /**
     * Dims the whole view, puts a question above the boxes and draws each option in the moving
     * pawn's color.
     */
    private fun dibujarCoronacion(c: Canvas, j: Jugada) {
        p.color = 0xAA000000.toInt()
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p)
        p.color = 0xFFF5E6C8.toInt()
        p.textAlign = Paint.Align.CENTER
        p.textSize = casilla * 0.42f
        p.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        c.drawText("¿En qué se convierte tu peón?", lado / 2f, rectCorona(0).top - casilla * 0.4f, p)
        // The sign of the pawn still on desde, before the move, picks white or black options.
        val mio = pos.get(j.desde) > 0
        for ((i, k) in opcionesCorona.withIndex()) {
            val rc = rectCorona(i)
            p.color = 0xFFE9D3A8.toInt()
            c.drawRoundRect(rc, casilla * 0.18f, casilla * 0.18f, p)
            val pz = if (mio) k else -k
            Piezas.dibujar(c, pz, RectF(rc.left + rc.width() * 0.08f, rc.top + rc.height() * 0.04f,
                rc.right - rc.width() * 0.08f, rc.bottom - rc.height() * 0.08f))
        }
    }

    // ---- seleccion y soltado (solo moldes legales; la regla ya viene dada) ----

    private fun mio(sq: Int): Boolean {
        val pz = pos.get(sq)
        val mc = miColor ?: return false
        return pz != 0 && (pz > 0) == mc && pos.blancas == mc
    }

    private fun elegir(sq: Int) {
        elegida = sq
        destinos = pos.legalesDesde(sq)
        invalidate()
    }

    /**
     * Returns false if no legal move reaches hasta. Several matches mean promotion choices, so it
     * opens the picker and waits instead of moving.
     */
    private fun intentar(hasta: Int): Boolean {
        val salidas = destinos.filter { it.hasta == hasta }
        if (salidas.isEmpty()) return false
        if (salidas.size > 1) { coronando = salidas.first(); invalidate(); return true }
        hacer(salidas.first()); return true
    }

    /**
     * pos is already updated when alMover runs, so the listener sees the new position.
     */
    private fun hacer(j: Jugada) {
        elegida = -1; destinos = emptyList()
        mostrar(pos.jugar(j), j, animar = false)
        alMover?.invoke(j)
    }

    /**
     * Every event is consumed by returning true, including events while moves are blocked.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // selector de corona
        coronando?.let { jug ->
            // The pick is read on the next touch down: the lift that ends a tap on the promotion
            // square must not close the picker it has just opened.
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                // A touch outside the four boxes closes the picker without moving; the selection
                // stays.
                val i = (0..3).firstOrNull { rectCorona(it).contains(e.x, e.y) }
                coronando = null
                if (i != null) { hacer(jug.copy(corona = opcionesCorona[i])); return true }
                invalidate()
            }
            return true
        }
        if (!puedeMover) return true
        val sq = casillaEn(e.x, e.y)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch on one of the player's own pieces selects it, keeping its destinations
                // if it was already selected, and starts a drag. A touch elsewhere with a
                // selection tries that square and clears the selection if the move is not legal.
                if (sq >= 0 && mio(sq)) { if (elegida != sq) elegir(sq); arrastre = true; arrX = e.x; arrY = e.y }
                else if (elegida >= 0 && sq >= 0 && !intentar(sq)) { elegida = -1; destinos = emptyList(); invalidate() }
            }
            MotionEvent.ACTION_MOVE -> if (arrastre) { arrX = e.x; arrY = e.y; invalidate() }
            // Releasing on another square tries the move. If it is not legal, the selection stays
            // and the piece returns to its square.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (arrastre) {
                arrastre = false
                // Releasing on the starting square keeps the selection, so tap-then-tap works
                // alongside drag-and-drop. A cancelled drag only ends the drag, with no move.
                if (e.actionMasked == MotionEvent.ACTION_UP && sq >= 0 && sq != elegida && elegida >= 0) intentar(sq)
                invalidate()
            }
        }
        return true
    }
}
