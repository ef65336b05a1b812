package com.pelrizo.reydereyes

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import kotlin.math.abs

/**
 * La única actividad: arma cada pantalla en código y las cambia con setContentView.
 */
class MainActivity : Activity() {

    lateinit var cuenta: Cuenta
    lateinit var red: Red
    lateinit var updater: Updater
    private val principal = Handler(Looper.getMainLooper())

    /** Pantalla a la vista, para redibujarla cuando cambian sus datos. */
    private var pantalla = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cuenta = Cuenta(this, MainActivityOnCreate2(this)) { }
        red = Red(MainActivityOnCreate4(this), MainActivityOnCreate5(this))
        updater = Updater(this, BuildConfig.UPDATE_URL)
        updater.check()
        menu()
    }

    override fun onResume() {
        super.onResume()
        cuenta.empezar()
    }

    override fun onPause() {
        cuenta.detener()
        super.onPause()
    }

    @Deprecated("Atrás vuelve al menú")
    override fun onBackPressed() {
        if (pantalla == MENU) super.onBackPressed() else menu()
    }

    // ---------- Pantallas ----------

    /** Una lista vertical dentro de un ScrollView, puesta como contenido. */
    private fun hoja(nombre: String): LinearLayout {
        pantalla = nombre
        val lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { addView(lista) })
        return lista
    }

    private fun LinearLayout.texto(s: String, tam: Float = 16f) =
        TextView(this@MainActivity).apply { text = s; textSize = tam }.also { addView(it) }

    private fun LinearLayout.boton(s: String, accion: () -> Unit) =
        Button(this@MainActivity).apply { text = s; setOnClickListener { accion() } }.also { addView(it) }

    private fun LinearLayout.campo(pista: String) =
        EditText(this@MainActivity).apply { hint = pista; setSingleLine() }.also { addView(it) }

    private fun LinearLayout.tablero() = TableroView(this@MainActivity).also { addView(it) }

    fun menu() {
        val l = hoja(MENU)
        l.texto(getString(R.string.app_name), 24f)
        l.boton("Escuela") { lecciones() }
        l.boton("Jugar aquí") { partidaAqui() }
        l.addView(Switch(this).apply {
            text = "Sonido"
            isChecked = Sonido.activo
            setOnCheckedChangeListener { _, si -> Sonido.activo = si }
        })
    }

    // ---------- Escuela ----------

    private fun lecciones() {
        val l = hoja(ESCUELA)
        l.texto("Escuela", 22f)
        for ((i, lec) in Escuela.lecciones.withIndex()) l.boton(lec.titulo) { leccion(i, 0) }
    }

    private fun leccion(n: Int, k: Int) {
        val lec = Escuela.lecciones[n]
        val e = lec.ejercicios[k]
        val l = hoja(ESCUELA)
        l.texto(lec.titulo, 22f)
        if (k == 0) l.texto(lec.explicacion)
        l.texto("Ejercicio ${k + 1} de ${lec.ejercicios.size}: ${e.pide}")
        val aviso = l.texto("")
        val inicio = Posicion.deFen(e.fen)
        val tab = l.tablero()
        tab.mostrar(inicio, null, false)
        tab.miColor = inicio.blancas
        tab.marcadas = e.marcar.map { P.casilla(it) }.toSet()
        tab.alMover = { j ->
            if (e.acierta(inicio, j)) {
                aviso.text = e.bien
                tab.puedeMover = false
                Sonido.tocar(Sonido.Tipo.ACIERTO)
                principal.postDelayed({
                    if (pantalla == ESCUELA) {
                        if (k + 1 < lec.ejercicios.size) leccion(n, k + 1) else lecciones()
                    }
                }, PAUSA)
            } else {
                aviso.text = Escuela.porQueNo(inicio, j, e)
                tab.mostrar(inicio, null, false)
            }
        }
        l.boton("Volver a las lecciones") { lecciones() }
    }

    // ---------- Partida en este aparato ----------

    private fun partidaAqui() {
        val partida = Partida()
        val l = hoja(AQUI)
        l.texto("Partida en este aparato", 22f)
        val turno = l.texto("Juegan las blancas")
        val tab = l.tablero()
        tab.miColor = true
        tab.alMover = { j ->
            val antes = partida.pos
            val captura = antes[j.hasta] != 0 || (abs(antes[j.desde]) == P.PEON && j.desde % 8 != j.hasta % 8)
            if (partida.mover(j)) {
                val pos = partida.pos
                tab.mostrar(pos, j, false)
                tab.miColor = pos.blancas
                val fin = partida.fin()
                if (fin != Partida.Fin.NO) {
                    tab.puedeMover = false
                    turno.text = finEnPalabras(fin, !pos.blancas)
                    Sonido.tocar(Sonido.Tipo.GANAR)
                } else {
                    turno.text = (if (pos.blancas) "Juegan las blancas" else "Juegan las negras") +
                        (if (pos.enJaque()) ": ¡jaque!" else "")
                    Sonido.tocar(when {
                        pos.enJaque() -> Sonido.Tipo.JAQUE
                        captura -> Sonido.Tipo.CAPTURAR
                        else -> Sonido.Tipo.MOVER
                    })
                }
            }
        }
        l.boton("Nueva partida") { partidaAqui() }
    }

    private fun finEnPalabras(fin: Partida.Fin, ganaBlancas: Boolean) = when (fin) {
        Partida.Fin.JAQUE_MATE -> "¡Jaque mate! Ganan las " + if (ganaBlancas) "blancas" else "negras"
        Partida.Fin.AHOGADO -> "Tablas: el rey quedó ahogado"
        Partida.Fin.REPETICION -> "Tablas por repetición"
        Partida.Fin.CINCUENTA -> "Tablas por la regla de las cincuenta jugadas"
        Partida.Fin.MATERIAL -> "Tablas por material insuficiente"
        Partida.Fin.NO -> ""
    }

    // ---------- Avisos de la cuenta y de la red ----------

    fun notificar(noticia: Cuenta.Noticia) {
        Toast.makeText(this, noticia.texto, Toast.LENGTH_LONG).show()
    }

    fun mensaje(json: JSONObject) {
    }

    fun cerrado(razon: String) {
    }

    companion object {
        const val MENU = "menu"
        const val ESCUELA = "escuela"
        const val AQUI = "aqui"
        const val PAUSA = 1500L
    }
}
