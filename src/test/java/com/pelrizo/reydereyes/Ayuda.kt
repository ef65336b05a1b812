package com.pelrizo.reydereyes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.min

/** Ayudas de las pruebas: buscar vistas en la pantalla y tocar el tablero como un dedo. */
fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

fun MainActivity.todas() = vistas(window.decorView)

fun MainActivity.textos() = todas().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

fun MainActivity.pulsar(texto: String) {
    val b = todas().filterIsInstance<Button>().firstOrNull { it.text.toString() == texto }
    assertNotNull("no hay botón «$texto» en:\n${textos()}", b)
    b!!.performClick()
    esperar()
}

fun MainActivity.tablero() = todas().filterIsInstance<TableroView>().first()

/**
 * With no delay this runs only the tasks already due on the main looper. A positive delay also
 * moves the clock forward, so delayed posts such as timers and polls fire.
 */
fun esperar(ms: Long = 0) {
    if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) else shadowOf(Looper.getMainLooper()).idle()
}

/** Deja el tablero medido y dibujado, para que tenga su geometría. */
fun TableroView.preparar() {
    // A view that was never laid out has width 0. It gets a 480×480 box here so that centro and
    // coronar have a board size to work from.
    if (width == 0) layout(0, 0, 480, 480)
    draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
}

/**
 * This must match the board's drawing: a frame of 4.5% of the side on each edge and eight equal
 * squares. For example, with side 480 the frame is 21.6 and a square is 57.6, so sq 0 unflipped
 * lands at (50.4, 453.6).
 */
fun TableroView.centro(sq: Int): Pair<Float, Float> {
    val lado = min(width, height).toFloat()
    val marco = lado * 0.045f
    val casilla = (lado - 2 * marco) / 8f
    // When volteado is set, the board is turned 180°, so both the column and the row are mirrored.
    val c = if (volteado) 7 - sq % 8 else sq % 8
    val f = if (volteado) sq / 8 else 7 - sq / 8
    return marco + (c + 0.5f) * casilla to marco + (f + 0.5f) * casilla
}

fun TableroView.tocar(accion: Int, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    onTouchEvent(MotionEvent.obtain(t, t, accion, x, y, 0))
}

/** Toca la casilla de salida y después la de llegada ("e2e4"). */
fun TableroView.jugar(uci: String) {
    preparar()
    // Only the first four characters are read. A fifth promotion letter is ignored, and coronar
    // picks the piece afterwards.
    for (sq in listOf(uci.substring(0, 2), uci.substring(2, 4)).map { P.casilla(it) }) {
        val (x, y) = centro(sq)
        tocar(MotionEvent.ACTION_DOWN, x, y)
        tocar(MotionEvent.ACTION_UP, x, y)
    }
}

/** Elige la pieza i del selector de corona (0 dama, 1 torre, 2 alfil, 3 caballo). */
fun TableroView.coronar(i: Int) {
    val lado = min(width, height).toFloat()
    val casilla = (lado - 2 * lado * 0.045f) / 8f
    val ancho = casilla * 1.25f
    // There are four boxes, each 1.25 squares wide, with three gaps of 0.3 squares, centred across
    // the board. With square 57.6 the row spans 339.84, so box 0 is centred at 106.08.
    val x = (lado - (4f * ancho + casilla * 0.9f)) / 2f + i * (ancho + casilla * 0.3f) + ancho / 2f
    tocar(MotionEvent.ACTION_DOWN, x, lado / 2f)
    tocar(MotionEvent.ACTION_UP, x, lado / 2f)
}

/** Espera, dejando correr el hilo principal, hasta que se cumpla la condición. */
fun hasta(que: String = "", cond: () -> Boolean) {
    // The limit uses the wall clock because server replies come on real threads. Each pass sleeps,
    // then drains the looper so callbacks posted back to it can run.
    val fin = System.currentTimeMillis() + 8000
    while (!cond()) {
        check(System.currentTimeMillis() < fin) { "no llegó: $que" }
        Thread.sleep(10)
        esperar()
    }
}

fun MainActivity.escribir(pista: String, texto: String) =
    todas().filterIsInstance<android.widget.EditText>().first { it.hint == pista }.setText(texto)

/** Una llamada al servidor, como la haría otro jugador. */
fun pedir(ruta: String, j: org.json.JSONObject): org.json.JSONObject {
    val c = java.net.URL(BuildConfig.SERVIDOR + ruta).openConnection() as java.net.HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.outputStream.use { it.write(j.toString().toByteArray()) }
    // Replies other than 200 are read from the error stream, so server error bodies come back as
    // JSON instead of throwing.
    return org.json.JSONObject((if (c.responseCode == 200) c.inputStream else c.errorStream).bufferedReader().readText())
}

/**
 * This creates the account on the server directly, not through the app. The tests read its token
 * and codigo from the reply.
 */
fun otroJugador(apodo: String) = pedir("/cuenta", org.json.JSONObject().put("apodo", apodo).put("avatar", "0-0-0-0-0-0-0-0"))

/** Abre la app y crea la cuenta desde su pantalla. */
fun entrar(apodo: String): MainActivity {
    val a = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
    esperar()
    a.escribir("Apodo", apodo)
    a.pulsar("Crear cuenta")
    // The menu is recognised by its "Escuela" entry.
    hasta("menú") { a.textos().contains("Escuela") }
    return a
}
