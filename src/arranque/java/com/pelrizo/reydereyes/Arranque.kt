package com.pelrizo.reydereyes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
 * primera pantalla y la guarda como PNG (target/pantalla.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test fun arrancar() {
        val servidor = Servidor().iniciar()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val raiz = a.window.decorView
        fun textos(v: View): List<String> = when (v) {
            is TextView -> listOf("[${v.javaClass.simpleName}] ${v.text}")
            is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
            else -> listOf("[${v.javaClass.simpleName}]")
        }
        println(textos(raiz).joinToString("\n"))
        val bmp = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        val png = File("target/pantalla.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en ${png.absolutePath}")
        servidor.parar()
    }
}
