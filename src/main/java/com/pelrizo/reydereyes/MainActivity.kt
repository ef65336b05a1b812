/*
 * Builds every screen in code as a vertical list inside a ScrollView and swaps it with
 * setContentView, recording the current screen's name in `pantalla`. Async results and incoming
 * events check that name, so they redraw or are ignored depending on what is shown. While the
 * activity is resumed, `vigia` repaints the updater's state every second, and `tictac` refreshes
 * the game clocks every 100 ms while the game screen is up. Online play goes through `red`:
 * entrarSala connects, mensaje draws each room state, and cerrado returns to the menu. Leaving the
 * game screen through hoja closes that connection. Local games and lessons work on Posicion,
 * Partida and Escuela alone.
 */
package com.pelrizo.reydereyes

import android.app.Activity
import android.app.AlertDialog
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
        // The lambda reads `cuenta` itself, so it must not run before this assignment completes.
        // With no account it goes back to account creation, and otherwise it redraws only the
        // friends screen, the one that lists changing requests and statuses.
        cuenta = Cuenta(this, AvisosDeCuenta(this)) {
            if (!cuenta.tiene) crearCuenta() else if (pantalla == AMIGOS) amigos()
        }
        red = Red(MensajesDeRed(this), CierreDeRed(this))
        updater = Updater(this, BuildConfig.UPDATE_URL)
        updater.check()
        // The first screen depends only on whether an account already exists.
        if (cuenta.tiene) menu() else crearCuenta()
    }

    override fun onResume() {
        super.onResume()
        cuenta.empezar()
        // Posted on every resume and removed in onPause, so the updater loop runs only while the
        // activity is in the foreground.
        principal.post(vigia)
    }

    override fun onPause() {
        cuenta.detener()
        principal.removeCallbacks(vigia)
        super.onPause()
    }

    @Deprecated("Atrás vuelve al menú")
    override fun onBackPressed() {
        // From any other screen Back rebuilds the menu; leaving the game screen that way also
        // closes its connection through hoja. Only the menu, or having no account, falls through
        // to the default handling.
        if (pantalla == MENU || !cuenta.tiene) super.onBackPressed() else menu()
    }

    // ---------- Pantallas ----------

    /** Una lista vertical dentro de un ScrollView, puesta como contenido. */
    private fun hoja(nombre: String): LinearLayout {
        // Dejar la partida en línea cierra su conexión.
        if (pantalla == JUEGO && nombre != JUEGO) salirDeSala()
        // Set before the new views exist, so callbacks that check `pantalla` see the new screen at
        // once. The game check above must come first because it reads the old name.
        pantalla = nombre
        val lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        // Each screen replaces the whole content, so late callbacks that write into views of an
        // earlier screen change nothing visible.
        setContentView(ScrollView(this).apply { addView(lista) })
        return lista
    }

    /**
     * Returns the TextView so callers can keep it and change its text later, as the `aviso` fields
     * do.
     */
    private fun LinearLayout.texto(s: String, tam: Float = 16f) =
        TextView(this@MainActivity).apply { text = s; textSize = tam }.also { addView(it) }

    private fun LinearLayout.boton(s: String, accion: () -> Unit) =
        Button(this@MainActivity).apply { text = s; setOnClickListener { accion() } }.also { addView(it) }

    private fun LinearLayout.campo(pista: String) =
        EditText(this@MainActivity).apply { hint = pista; setSingleLine() }.also { addView(it) }

    private fun LinearLayout.tablero() = TableroView(this@MainActivity).also { addView(it) }

    /**
     * Converts density-independent units to pixels: with density 2.0, dp(40) is 80 px.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    /** Una vista dibujada (avatar, insignia) de lado fijo. */
    private fun <V : View> LinearLayout.dibujo(v: V, lado: Int) = v.also { addView(it, LinearLayout.LayoutParams(dp(lado), dp(lado))) }

    /** Una fila: avatar pequeño, texto y lo que se le agregue. */
    private fun LinearLayout.fila(avatar: String?, s: String) = LinearLayout(this@MainActivity).also { f ->
        f.dibujo(AvatarView(this@MainActivity).apply { this.avatar = Avatar.partes(avatar) }, 40)
        // A LinearLayout with no orientation set is horizontal, so the avatar, this text and any
        // buttons the caller adds sit in one row. The padding only separates the text from its
        // neighbours.
        f.texto(s).setPadding(dp(8), 0, dp(8), 0)
        // Added before returning so callers can append buttons to the row that is already on
        // screen.
        addView(f)
    }

    fun menu() {
        val l = hoja(MENU)
        l.texto(getString(R.string.app_name), 24f)
        l.texto("${cuenta.apodo} · ${cuenta.codigoBonito}")
        l.boton("Escuela") { lecciones() }
        l.boton("Jugar aquí") { partidaAqui() }
        l.boton("Jugar en línea") { salas() }
        l.boton("Amigos") { amigos() }
        l.boton("Perfil") { perfil() }
        l.boton("Clasificación") { clasificacion() }
        // Toggling writes straight to Sonido.activo; this screen keeps no other copy of the
        // setting.
        l.addView(Switch(this).apply {
            text = "Sonido"
            isChecked = Sonido.activo
            setOnCheckedChangeListener { _, si -> Sonido.activo = si }
        })
        // Kept in a field so `vigia` can repaint only this section. Every menu rebuild replaces
        // it.
        actualizacion = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { l.addView(it) }
        // Painted at once so the section doesn't wait up to a second for `vigia`.
        pintarActualizacion()
    }

    // ---------- Actualización ----------

    private var actualizacion: LinearLayout? = null
    /**
     * The signature last painted; comparing it with firma() skips repaints when nothing changed.
     */
    private var firmaActualizacion = ""

    /** Cada segundo: avanza la descarga y, si cambió, vuelve a pintar su estado en el menú. */
    private val vigia = object : Runnable {
        override fun run() {
            // The updater is driven only while it is ready or downloading; other states need no
            // polling.
            if (updater.status == Updater.Status.READY || updater.status == Updater.Status.DOWNLOADING) updater.revisar()
            if (firma() != firmaActualizacion) pintarActualizacion()
            // Reschedules itself on every run; only onPause's removeCallbacks stops the loop.
            principal.postDelayed(this, 1000)
        }
    }

    /**
     * Any change in status, progress or error changes this string and triggers a repaint.
     */
    private fun firma() = "${updater.status} ${updater.progress} ${updater.error}"

    private fun pintarActualizacion() {
        // Nothing to paint before the menu has been built once.
        val l = actualizacion ?: return
        firmaActualizacion = firma()
        // The section is rebuilt from the current state each time rather than patched.
        l.removeAllViews()
        when (updater.status) {
            Updater.Status.READY, Updater.Status.DOWNLOADING ->
                l.texto("Descargando la versión ${updater.newVersion}: ${(updater.progress * 100).toInt()} %")
            Updater.Status.DOWNLOADED -> l.boton("Instalar ${updater.newVersion}") { updater.instalar(this) }
            Updater.Status.FAILED -> {
                l.texto("Actualización: ${updater.error}")
                l.boton("Abrir en el navegador") { updater.openBrowser(this) }
            }
            else -> {}
        }
        // Offered whatever the download status is.
        if (updater.oldInstalled) l.boton("Quitar la versión anterior") { updater.removeOld(this) }
    }

    // ---------- Cuenta ----------

    private fun crearCuenta() {
        val l = hoja(CUENTA)
        l.texto("Bienvenido a ${getString(R.string.app_name)}", 22f)
        l.texto("Elige un apodo: así te verán tus amigos y tus rivales.")
        val apodo = l.campo("Apodo")
        val aviso = l.texto("")
        l.boton("Crear cuenta") {
            aviso.text = "Creando tu cuenta…"
            // A null error means the account was created; any text is shown in place of the
            // progress message.
            cuenta.crear(apodo.text.toString()) { error -> if (error == null) menu() else aviso.text = error }
        }
    }

    private fun perfil() {
        val l = hoja(PERFIL)
        l.texto("Perfil", 22f)
        l.dibujo(AvatarView(this).apply { avatar = Avatar.partes(cuenta.avatar) }, 120)
        l.boton("Editar avatar") { editarAvatar() }
        l.texto(cuenta.apodo, 20f)
        l.texto("Código: ${cuenta.codigoBonito}")
        val datos = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        l.addView(datos)
        val aviso = datos.texto("Cargando tu perfil…")
        // The statistics fill `datos` when the callback delivers a profile; null replaces the
        // placeholder with an offline message.
        cuenta.perfil { p ->
            if (p == null) { aviso.text = "Sin conexión: no se pudo cargar tu perfil"; return@perfil }
            aviso.text = "Ganadas: ${p.ganadas}   Perdidas: ${p.perdidas}   Tablas: ${p.tablas}"
            datos.dibujo(InsigniaView(this).apply { nivel = p.rango.nivel }, 64)
            datos.texto("Rango: ${p.rango.nombre}", 18f)
            // An empty `siguiente` marks the highest rank.
            datos.texto(if (p.rango.siguiente.isEmpty()) "Llegaste al rango más alto"
                else "Te faltan ${p.rango.faltan} victorias para ${p.rango.siguiente}")
            datos.texto("Rangos:")
            for ((nombre, desde) in p.rangos) datos.texto("· $nombre: desde $desde victorias")
        }
        val nuevo = l.campo("Nuevo apodo")
        val error = l.texto("")
        l.boton("Cambiar apodo") {
            // On success the whole profile screen is rebuilt so the new nickname appears.
            cuenta.cambiarApodo(nuevo.text.toString()) { e -> if (e == null) perfil() else error.text = e }
        }
    }

    private fun editarAvatar() {
        val l = hoja(AVATAR)
        l.texto("Tu avatar", 22f)
        val partes = Avatar.partes(cuenta.avatar)
        val vista = l.dibujo(AvatarView(this), 200)
        // The buttons start with empty actions because their real listeners call pintar, which
        // needs the complete `botones` list.
        val botones = Avatar.NOMBRES.map { l.boton(it) { } }
        fun pintar() {
            // The view gets a copy, so later edits to `partes` reach it only through the next
            // pintar.
            vista.avatar = partes.copyOf()
            for ((i, b) in botones.withIndex()) b.text = "${Avatar.NOMBRES[i]}: ${Avatar.OPCIONES[i][partes[i]]}"
        }
        // Cycles one part and wraps: with 4 options, index 3 becomes (3 + 1) % 4 = 0.
        for ((i, b) in botones.withIndex()) b.setOnClickListener { partes[i] = (partes[i] + 1) % Avatar.PARTES[i]; pintar() }
        pintar()
        // Copies into the same array so every closure over `partes` sees the new values.
        l.boton("Al azar") { Avatar.azar().copyInto(partes); pintar() }
        val aviso = l.texto("")
        l.boton("Guardar") {
            cuenta.guardarAvatar(Avatar.texto(partes)) { e -> aviso.text = e ?: "Avatar guardado" }
        }
    }

    /** Lo último que se buscó, para conservarlo al redibujar. */
    private var buscado = ""

    private fun amigos() {
        val l = hoja(AMIGOS)
        l.texto("Amigos", 22f)
        l.texto("Tu código: ${cuenta.codigoBonito}")
        val codigo = l.campo("Código de tu amigo")
        // The field is cleared after sending so the same code isn't resent by accident.
        l.boton("Enviar solicitud") { cuenta.agregar(codigo.text.toString()); codigo.setText("") }
        if (cuenta.solicitudes.isNotEmpty()) l.texto("Quieren ser tus amigos", 18f)
        for ((cod, apodo) in cuenta.solicitudes) {
            // The avatar is looked up by code and may be missing; Avatar.partes receives null in
            // that case.
            val f = l.fila(cuenta.avatares[cod], apodo)
            f.boton("Aceptar") { cuenta.aceptar(cod) }
            f.boton("Rechazar") { cuenta.rechazar(cod) }
        }
        l.texto(if (cuenta.amigos.isEmpty()) "Aún no tienes amigos" else "Tus amigos", 18f)
        for (a in cuenta.amigos) {
            // Playing takes precedence over being online in the status suffix.
            val f = l.fila(a.avatar, a.apodo + when { a.jugando -> " · jugando"; a.enLinea -> " · en línea"; else -> "" })
            f.boton("Quitar") { cuenta.quitar(a.codigo) }
        }
        l.texto("Buscar jugadores", 18f)
        // Each redraw creates a new field, so the last query is restored from `buscado`.
        val buscar = l.campo("Apodo o código").apply { setText(buscado) }
        l.boton("Buscar") {
            buscado = buscar.text.toString()
            // The results redraw the list only if the friends screen is still showing.
            cuenta.buscar(buscado) { if (pantalla == AMIGOS) amigos() }
        }
        for (j in cuenta.encontrados) {
            val f = l.fila(j.avatar, j.apodo + if (j.enLinea) " · en línea" else "")
            if (j.enviada) f.texto("Solicitud enviada")
            else f.boton("Agregar") { cuenta.agregar(j.codigo); j.enviada = true; amigos() }
        }
    }

    private fun clasificacion() {
        val l = hoja(CLASIFICACION)
        l.texto("Clasificación", 22f)
        val aviso = l.texto("Cargando…")
        cuenta.clasificacion { lista ->
            aviso.text = if (lista == null) "Sin conexión" else ""
            // Positions are numbered from 1 in list order.
            lista?.forEachIndexed { i, c ->
                l.texto("${i + 1}. ${c.apodo} (${c.rango}): ${c.ganadas} ganadas, ${c.perdidas} perdidas, ${c.tablas} tablas")
            }
        }
    }

    // ---------- En línea ----------

    private fun salas() {
        val l = hoja(SALAS)
        l.texto("Jugar en línea", 22f)
        // An empty room code means a new room with that clock rather than joining one.
        for (minutos in intArrayOf(3, 5, 10)) l.boton("Crear sala de $minutos min") { entrarSala("", minutos) }
        l.texto("Salas abiertas", 18f)
        val aviso = l.texto("Buscando salas…")
        cuenta.salas { lista ->
            aviso.text = when {
                lista == null -> "Sin conexión"
                lista.isEmpty() -> "No hay salas abiertas: crea una"
                else -> ""
            }
            // orEmpty makes a null list add no buttons after the offline message.
            for (s in lista.orEmpty()) {
                l.boton("${s.anfitrion} · ${s.reloj} min · ${s.rango}" + (if (s.privada) " · privada" else "") +
                    (if (s.amigo) " · amigo" else "")) { entrarSala(s.sala, s.reloj) }
            }
        }
    }

    /** Insignia, nombre y reloj de un jugador en la pantalla de la partida. */
    private class FilaJugador(val insignia: InsigniaView, val nombre: TextView, val reloj: TextView)

    private fun LinearLayout.jugador(): FilaJugador {
        val f = LinearLayout(this@MainActivity)
        addView(f)
        /**
         * Row order is insignia, name, then a larger clock with 12 dp of left padding.
         */
        return FilaJugador(f.dibujo(InsigniaView(this@MainActivity), 32), f.texto(""), f.texto("", 20f).apply { setPadding(dp(12), 0, 0, 0) })
    }

    /**
     * Latest room state from mensaje; null until the first message and after leaving the room.
     */
    private var estado: Estado? = null
    private lateinit var salaTitulo: TextView
    private lateinit var arriba: FilaJugador
    private lateinit var abajo: FilaJugador
    private lateinit var enLinea: TableroView
    private lateinit var avisoSala: TextView
    private lateinit var jugadas: TextView
    private lateinit var acciones: LinearLayout

    /**
     * Recomputes both clocks from `estado` every 100 ms; it stops by not rescheduling once another
     * screen is showing.
     */
    private val tictac = object : Runnable {
        override fun run() {
            val e = estado
            if (pantalla != JUEGO) return
            if (e != null) {
                // The bottom row is the own side, black only when `yo` is "b", matching how
                // mensaje picks sides; spectators therefore see white at the bottom.
                abajo.reloj.text = Estado.reloj(e.segundos(e.yo != "b"))
                arriba.reloj.text = Estado.reloj(e.segundos(e.yo == "b"))
            }
            // Keeps ticking while `estado` is still null, waiting for the first message.
            principal.postDelayed(this, 100)
        }
    }

    private fun entrarSala(sala: String, reloj: Int) {
        val l = hoja(JUEGO)
        // Clearing it makes the first state after connecting count as not new, so it plays no move
        // sound or animation.
        estado = null
        salaTitulo = l.texto("Conectando…", 22f)
        arriba = l.jugador()
        enLinea = l.tablero().apply {
            // Moves stay locked until a state reports it is this player's turn.
            puedeMover = false
            // Moves are sent in UCI form, for example {"accion":"mover","uci":"e2e4"}.
            alMover = { j -> enviar("mover", "uci" to j.uci()) }
        }
        abajo = l.jugador()
        avisoSala = l.texto("")
        jugadas = l.texto("")
        acciones = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        l.addView(acciones)
        l.boton("Salir") { menu() }
        // Set before connecting; salirDeSala clears it.
        cuenta.jugando = true
        red.conectar(cuenta.token, sala, reloj)
        // Removing first keeps re-entering a room from running two clock loops at once.
        principal.removeCallbacks(tictac)
        principal.post(tictac)
    }

    /**
     * Reached only from hoja when leaving the game screen.
     */
    private fun salirDeSala() {
        red.cerrar()
        cuenta.jugando = false
        estado = null
    }

    private fun pintarLado(f: FilaJugador, lado: Estado.Lado) {
        // A side with no rank shows level 0.
        f.insignia.nivel = lado.rango?.nivel ?: 0
        // An empty nickname means that seat is still free.
        f.nombre.text = if (lado.apodo.isEmpty()) "Esperando rival…"
            else "${lado.apodo} (${lado.rango?.nombre.orEmpty()})" + if (lado.conectado) "" else " · desconectado"
    }

    /**
     * Builds {"accion": accion} plus at most one extra key, for example
     * {"accion":"admitir","apodo":…}.
     */
    private fun enviar(accion: String, extra: Pair<String, String>? = null) =
        red.enviar(JSONObject().put("accion", accion).apply { extra?.let { put(it.first, it.second) } })

    /** ¿Hay menos piezas que antes? Así también cuenta la captura al paso. */
    private fun captura(antes: Posicion, despues: Posicion) =
        (0..63).count { despues[it] != 0 } < (0..63).count { antes[it] != 0 }

    /** Dibuja cada estado de la sala que llega por la red. */
    fun mensaje(json: JSONObject) {
        // States that arrive after leaving the game screen are ignored.
        if (pantalla != JUEGO) return
        val e = Estado(json)
        val antes = estado
        estado = e
        salaTitulo.text = "Sala ${e.sala}"
        pintarLado(abajo, if (e.yo == "b") e.negras else e.blancas)
        pintarLado(arriba, if (e.yo == "b") e.blancas else e.negras)

        val pos = Posicion.deFen(e.fen)
        // A move is new only if a previous state exists, a last move is reported and the SAN list
        // changed.
        val nueva = antes != null && e.ultima != null && e.san != antes.san
        // Flips only when the orientation differs, so the board isn't reset on every message.
        if (enLinea.volteado != (e.yo == "b")) enLinea.volteado = e.yo == "b"
        enLinea.mostrar(pos, e.ultima, animar = nueva)
        // A spectator, with an empty `yo`, controls no colour.
        enLinea.miColor = if (e.yo.isEmpty()) null else e.soyBlancas
        enLinea.puedeMover = e.miTurno
        // Pairs moves per turn: ["e4","e5","Nf3"] becomes "1. e4 e5   2. Nf3".
        jugadas.text = e.san.chunked(2).mapIndexed { i, par -> "${i + 1}. ${par.joinToString(" ")}" }.joinToString("   ")

        // True only on the transition from no result to a result, so joining a finished game plays
        // no ending sound.
        val termino = e.resultado != null && antes != null && antes.resultado == null
        // Win and loss sounds are for players when a winner exists; a draw falls through to the
        // move sound if its last move is new.
        if (termino && e.yo.isNotEmpty() && e.resultado!!.ganador.isNotEmpty()) {
            Sonido.tocar(if (e.resultado.ganador == e.yo) Sonido.Tipo.GANAR else Sonido.Tipo.PERDER)
        } else if (nueva) {
            Sonido.tocar(when {
                e.jaque -> Sonido.Tipo.JAQUE
                // `nueva` guarantees a previous state here.
                captura(Posicion.deFen(antes!!.fen), pos) -> Sonido.Tipo.CAPTURAR
                else -> Sonido.Tipo.MOVER
            })
        }

        val rival = e.rival().apodo
        // An offer counts only when it comes from the other side, not from one's own colour.
        val ofreceRival = e.yo.isNotEmpty() && e.oferta.isNotEmpty() && e.oferta != e.yo
        // The action buttons are rebuilt from scratch for every state.
        acciones.removeAllViews()
        when {
            // A visitor who is not seated yet waits for the host, shown as the white side, to
            // admit them.
            e.fase == "espera" && e.yo.isEmpty() -> avisoSala.text = "Esperando que ${e.blancas.apodo} te admita"
            e.fase == "espera" -> {
                avisoSala.text = "Esperando rival. Código de la sala: ${e.sala}"
                for (a in cuenta.amigos) acciones.boton("Invitar a ${a.apodo}") { cuenta.invitar(a.codigo, e.sala) }
                // Only the host can toggle privacy and admit waiting players.
                if (e.anfitrion) {
                    acciones.boton("Privada: " + if (e.privada) "sí" else "no") { enviar("privada") }
                    for (apodo in e.esperando) acciones.boton("Admitir a $apodo") { enviar("admitir", "apodo" to apodo) }
                }
            }
            e.juego -> {
                avisoSala.text = (if (e.yo.isEmpty()) "Miras la partida" else if (e.miTurno) "Te toca" else "Juega $rival") +
                    (if (e.jaque) ". ¡Jaque!" else "") +
                    (if (ofreceRival) ". $rival ofrece tablas" else "")
                if (e.yo.isNotEmpty()) {
                    // The same "tablas" action makes an offer or accepts the rival's one.
                    acciones.boton(if (ofreceRival) "Aceptar tablas" else "Ofrecer tablas") { enviar("tablas") }
                    acciones.boton("Rendirse") { enviar("rendirse") }
                    acciones.addView(Switch(this).apply {
                        text = "Ayuda"
                        isChecked = enLinea.ayuda
                        // invalidate redraws the board so the hint setting takes effect
                        // immediately.
                        setOnCheckedChangeListener { _, si -> enLinea.ayuda = si; enLinea.invalidate() }
                    })
                }
            }
            else -> {
                // Finished game: the result text plus a rank-up line when `subio` is set.
                avisoSala.text = e.resultado?.texto.orEmpty() + if (e.subio.isNotEmpty()) "\n${e.subio}" else ""
                // The label shows whether this player's colour is already in the rematch list.
                if (e.yo.isNotEmpty()) acciones.boton(if (e.yo in e.revancha) "Revancha pedida" else "Revancha") { enviar("revancha") }
            }
        }
    }

    /** La conexión de la partida se cerró: dice por qué y vuelve al menú. */
    fun cerrado(razon: String) {
        // A close that arrives after another screen has taken over is ignored.
        if (pantalla != JUEGO) return
        // The menu is shown first so the toast appears over it.
        menu()
        if (razon.isNotEmpty()) Toast.makeText(this, razon, Toast.LENGTH_LONG).show()
    }

    // ---------- Escuela ----------

    private fun lecciones() {
        val l = hoja(ESCUELA)
        l.texto("Escuela", 22f)
        for ((i, lec) in Escuela.lecciones.withIndex()) l.boton(lec.titulo) { leccion(i, 0) }
    }

    private fun leccion(n: Int, k: Int) {
        // Both indices must be in range; the callers only pass valid ones.
        val lec = Escuela.lecciones[n]
        val e = lec.ejercicios[k]
        val l = hoja(ESCUELA)
        l.texto(lec.titulo, 22f)
        // The lesson's explanation appears only before its first exercise.
        if (k == 0) l.texto(lec.explicacion)
        l.texto("Ejercicio ${k + 1} de ${lec.ejercicios.size}: ${e.pide}")
        val aviso = l.texto("")
        val inicio = Posicion.deFen(e.fen)
        val tab = l.tablero()
        tab.mostrar(inicio, null, false)
        // The player controls whichever side is to move in the exercise.
        tab.miColor = inicio.blancas
        tab.marcadas = e.marcar.map { P.casilla(it) }.toSet()
        tab.alMover = { j ->
            if (e.acierta(inicio, j)) {
                aviso.text = e.bien
                // Further moves are blocked once the answer is right.
                tab.puedeMover = false
                Sonido.tocar(Sonido.Tipo.ACIERTO)
                principal.postDelayed({
                    if (pantalla == ESCUELA) {
                        // Advances after PAUSA: with 3 exercises, k = 2 gives 3 < 3 false, so the
                        // lesson list comes back.
                        if (k + 1 < lec.ejercicios.size) leccion(n, k + 1) else lecciones()
                    }
                }, PAUSA)
            } else {
                aviso.text = Escuela.porQueNo(inicio, j, e)
                // A wrong move is explained and the board is reset to the starting position.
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
        // White moves first; after each move, miColor follows the side to move so both players
        // share one device.
        tab.miColor = true
        tab.alMover = { j ->
            val antes = partida.pos
            if (partida.mover(j)) {
                val pos = partida.pos
                tab.mostrar(pos, j, false)
                tab.miColor = pos.blancas
                val fin = partida.fin()
                if (fin != Partida.Fin.NO) {
                    tab.puedeMover = false
                    // pos.blancas is the side that would move next, so the side that just moved is
                    // passed as the winner.
                    turno.text = finEnPalabras(fin, !pos.blancas)
                    // GANAR is played for every ending, draws included.
                    Sonido.tocar(Sonido.Tipo.GANAR)
                } else {
                    turno.text = (if (pos.blancas) "Juegan las blancas" else "Juegan las negras") +
                        (if (pos.enJaque()) ": ¡jaque!" else "")
                    Sonido.tocar(when {
                        pos.enJaque() -> Sonido.Tipo.JAQUE
                        captura(antes, pos) -> Sonido.Tipo.CAPTURAR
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
        // Missing data becomes empty, so the dialog actions always receive a string.
        val dato = noticia.dato.orEmpty()
        // ACEPTAR carries a friend code for accepting or rejecting; UNIRSE carries a room code
        // joined with a 10-minute clock; anything else is shown as a toast.
        when (noticia.accion) {
            "ACEPTAR" -> AlertDialog.Builder(this).setMessage(noticia.texto)
                .setPositiveButton("Aceptar") { _, _ -> cuenta.aceptar(dato) }
                .setNegativeButton("Rechazar") { _, _ -> cuenta.rechazar(dato) }
                .show()
            "UNIRSE" -> AlertDialog.Builder(this).setMessage(noticia.texto)
                .setPositiveButton("Unirse") { _, _ -> entrarSala(dato, 10) }
                .setNegativeButton("Ahora no", null)
                .show()
            else -> Toast.makeText(this, noticia.texto, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Screen names kept in `pantalla`; ESCUELA serves both the lesson list and the exercises.
     */
    companion object {
        const val MENU = "menu"
        const val CUENTA = "cuenta"
        const val PERFIL = "perfil"
        const val AVATAR = "avatar"
        const val AMIGOS = "amigos"
        const val CLASIFICACION = "clasificacion"
        const val SALAS = "salas"
        const val JUEGO = "juego"
        const val ESCUELA = "escuela"
        const val AQUI = "aqui"
        /**
         * Milliseconds to wait after a correct exercise.
         */
        const val PAUSA = 1500L
    }
}
