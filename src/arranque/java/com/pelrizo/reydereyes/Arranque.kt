package com.pelrizo.reydereyes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelrizo.reydereyes.stubs.Servidor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * El arranque de la app aquí: Robolectric hace de Android. Levanta el stand-in del servidor
 * (stubs/) donde apunta BuildConfig.SERVIDOR, abre MainActivity, escribe lo que muestra la
 * primera pantalla y la guarda como PNG (target/pantalla.png). Si es la de crear cuenta, crea
 * una como lo haría alguien («Invitado») y hace lo mismo con el menú (target/menu.png).
 * Recorre las vistas con `vistas` de las ayudas de las pruebas, que se compilan con él.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    private fun mostrar(a: MainActivity, nombre: String) {
        // Runs pending main-looper work first, so the screen is laid out and posted callbacks have
        // run before it is listed and captured.
        shadowOf(Looper.getMainLooper()).idle()
        val raiz = a.window.decorView
        println(vistas(raiz).filter { it is TextView || it.javaClass.name.startsWith("com.pelrizo") }
            .joinToString("\n") { "[${it.javaClass.simpleName}] " + ((it as? TextView)?.let { t -> t.text.ifEmpty { t.hint ?: "" } } ?: "") })
        // The bitmap takes the decor view's laid-out size, which needs the idle above. A zero
        // width or height makes createBitmap throw.
        val bmp = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        val png = File("target/$nombre.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en ${png.absolutePath}\n")
    }

    @Test fun arrancar() {
        val servidor = Servidor().iniciar()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mostrar(a, "pantalla")
        // The account screen is recognised by its "Apodo" field. With an existing account the
        // first screen is the menu, and this whole step is skipped.
        val apodo = vistas(a.window.decorView).filterIsInstance<EditText>().firstOrNull { it.hint == "Apodo" }
        if (apodo != null) {
            apodo.setText("Invitado")
            vistas(a.window.decorView).filterIsInstance<Button>().first { it.text == "Crear cuenta" }.performClick()
            val fin = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s, idling the main looper every 50 ms so the account callback can
            // run. After the deadline it captures whatever screen is showing.
            while (System.currentTimeMillis() < fin && !a.cuenta.tiene) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            mostrar(a, "menu")
        }
        servidor.parar()
    }
}
