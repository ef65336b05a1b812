/*
 * STAND-IN: not the real game server, which is not ours and is not rebuilt here.
 * A plain server that keeps players, friendships and rooms in memory and answers as
 * ../shared/SERVIDOR.md says, so that the app's own code can run against this machine.
 * It serves through OkHttp's MockWebServer with a Dispatcher on 127.0.0.1, at the port of
 * the SERVIDOR setting (BuildConfig.SERVIDOR). It also serves the update file
 * (BuildConfig.UPDATE_URL) and the new version's file (BuildConfig.NUEVA_URL).
 */
package com.pelrizo.reydereyes.stubs

import com.pelrizo.reydereyes.BuildConfig
import com.pelrizo.reydereyes.Jugada
import com.pelrizo.reydereyes.Partida
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Servidor : Dispatcher() {

    class Jugador(val token: String, val codigo: String, var apodo: String, var avatar: String) {
        var ganadas = 0
        var perdidas = 0
        var tablas = 0
        var visto = 0L
        var jugando = false
        val amigos = LinkedHashSet<String>()
        /** Códigos de quienes le pidieron amistad. */
        val solicitudes = LinkedHashSet<String>()
        val avisos = ArrayList<String>()
        /** (mesa, apodo de quien invita), entregadas una vez por /yo. */
        val invitaciones = ArrayList<Pair<String, String>>()
    }

    /** Una sala: el anfitrión juega blancas hasta la revancha; relojes en segundos (blancas, negras). */
    class Sala(val codigo: String, val anfitrion: Jugador, val reloj: Int) {
        var privada = false
        var fase = "espera"
        val esperando = ArrayList<Jugador>()
        var blancas: Jugador = anfitrion
        var negras: Jugador? = null
        var partida = Partida()
        val san = ArrayList<String>()
        var ultima = ""
        val relojes = DoubleArray(2) { reloj * 60.0 }
        /** Cuándo empezó a correr el reloj del que mueve. */
        var desde = 0L
        var resultado: JSONObject? = null
        var oferta = ""
        val revancha = LinkedHashSet<String>()
        /** Por código de jugador: su subida de rango con este resultado. */
        val subio = HashMap<String, String>()
    }

    /** Un error con el texto que verá el jugador. */
    class Fallo(val codigo: Int, val detalle: String) : Exception(detalle)

    private val web = MockWebServer()
    private val azar = SecureRandom()
    private val base = BuildConfig.SERVIDOR.toHttpUrl()
    private val prefijo = base.encodedPath.trimEnd('/')
    val porToken = HashMap<String, Jugador>()
    val porCodigo = HashMap<String, Jugador>()
    val salas = LinkedHashMap<String, Sala>()
    /** La versión que anuncia el archivo de actualización. */
    var versionCode = 2
    /** El archivo de la versión nueva: pocos bytes. */
    val nueva = "Rey de Reyes, versión nueva\n".toByteArray()
    private val sockets = LinkedHashMap<WebSocket, Pair<Sala, Jugador>>()
    private val tic = Executors.newSingleThreadScheduledExecutor()

    fun iniciar(): Servidor {
        web.dispatcher = this
        web.start(InetAddress.getByName(base.host), base.port)
        // Quien se queda sin tiempo pierde.
        tic.scheduleAtFixedRate({
            synchronized(this) {
                for (s in salas.values) if (s.fase == "juego" && restante(s, turno(s)) <= 0) {
                    terminar(s, otro(turno(s)), "tiempo"); enviar(s)
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS)
        return this
    }

    fun parar() {
        tic.shutdownNow()
        web.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val camino = request.requestUrl!!.encodedPath
        if (camino == BuildConfig.UPDATE_URL.toHttpUrl().encodedPath) return MockResponse().setBody(JSONObject()
            .put("versionCode", versionCode).put("versionName", "$versionCode.0").put("url", BuildConfig.NUEVA_URL)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(nueva).joinToString("") { "%02x".format(it) })
            .toString())
        if (camino == BuildConfig.NUEVA_URL.toHttpUrl().encodedPath) return MockResponse().setBody(Buffer().write(nueva))
        val ruta = camino.removePrefix(prefijo)
        if (ruta == "/ws") return MockResponse().withWebSocketUpgrade(Conexion(request.requestUrl!!))
        return try {
            val cuerpo = request.body.readUtf8().ifEmpty { "{}" }
            val j = if (request.method == "POST") JSONObject(cuerpo) else JSONObject()
            val r = synchronized(this) { responder(ruta, j) }
            MockResponse().setBody(r.toString()).setHeader("Content-Type", "application/json")
        } catch (f: Fallo) {
            MockResponse().setResponseCode(f.codigo).setBody(JSONObject().put("detail", f.detalle).toString())
        }
    }

    private fun responder(ruta: String, j: JSONObject): JSONObject {
        if (ruta == "/clasificacion") return JSONObject().put("jugadores", JSONArray(
            porToken.values.sortedByDescending { it.ganadas }.map {
                JSONObject().put("apodo", it.apodo).put("ganadas", it.ganadas).put("perdidas", it.perdidas)
                    .put("tablas", it.tablas).put("rango", RANGOS[nivel(it)].first)
            }))
        if (ruta == "/cuenta") return crear(j.optString("apodo"), j.optString("avatar"))
        val yo = porToken[j.optString("token")] ?: throw Fallo(401, "Tu sesión ya no es válida")
        val nada = JSONObject()
        when (ruta) {
            "/yo" -> return yo(yo, j.optInt("jugando") == 1)
            "/apodo" -> yo.apodo = apodoLibre(j.optString("apodo"), yo)
            "/avatar" -> yo.avatar = j.optString("avatar")
            "/amigos/agregar" -> {
                val otro = porCodigo[j.optString("codigo")] ?: throw Fallo(404, "No hay ningún jugador con ese código")
                if (otro === yo) throw Fallo(400, "Ese es tu propio código")
                if (yo.solicitudes.remove(otro.codigo)) hacerAmigos(yo, otro)
                else if (otro.codigo !in yo.amigos) otro.solicitudes.add(yo.codigo)
            }
            "/amigos/aceptar" -> {
                val otro = solicitud(yo, j)
                hacerAmigos(yo, otro)
                otro.avisos.add("${yo.apodo} aceptó tu solicitud")
            }
            "/amigos/rechazar" -> solicitud(yo, j)
            "/amigos/quitar" -> {
                val otro = amigo(yo, j)
                yo.amigos.remove(otro.codigo); otro.amigos.remove(yo.codigo)
            }
            "/invitar" -> amigo(yo, j).invitaciones.add(j.optString("mesa") to yo.apodo)
            "/salas" -> return nada.put("salas", JSONArray(salas.values.filter { it.fase == "espera" && it.anfitrion !== yo }.map {
                JSONObject().put("sala", it.codigo).put("anfitrion", it.anfitrion.apodo).put("privada", uno(it.privada))
                    .put("amigo", uno(it.anfitrion.codigo in yo.amigos)).put("reloj", it.reloj)
                    .put("rango", RANGOS[nivel(it.anfitrion)].first)
            }))
            "/jugadores" -> {
                val buscar = j.optString("buscar").trim()
                val cod = buscar.replace("-", "").uppercase()
                return nada.put("jugadores", JSONArray(porToken.values.filter {
                    it !== yo && (it.apodo.contains(buscar, ignoreCase = true) || it.codigo == cod)
                }.map {
                    JSONObject().put("codigo", it.codigo).put("apodo", it.apodo).put("enLinea", uno(enLinea(it)))
                        .put("enviada", uno(yo.codigo in it.solicitudes)).put("avatar", it.avatar)
                }))
            }
            "/perfil" -> return nada.put("ganadas", yo.ganadas).put("perdidas", yo.perdidas).put("tablas", yo.tablas)
                .put("rango", rango(yo))
                .put("rangos", JSONArray(RANGOS.map { JSONObject().put("nombre", it.first).put("desde", it.second) }))
            else -> throw Fallo(404, "No existe $ruta")
        }
        return nada
    }

    private fun rango(j: Jugador): JSONObject {
        val n = nivel(j)
        val sig = RANGOS.getOrNull(n + 1)
        return JSONObject().put("nombre", RANGOS[n].first).put("nivel", n).put("ganadas", j.ganadas)
            .put("siguiente", sig?.first ?: "").put("faltan", sig?.let { it.second - j.ganadas } ?: 0)
    }

    private fun crear(apodo: String, avatar: String): JSONObject {
        val limpio = apodoLibre(apodo, null)
        var codigo: String
        do codigo = (1..6).joinToString("") { LETRAS[azar.nextInt(LETRAS.length)].toString() } while (codigo in porCodigo)
        val token = (1..32).joinToString("") { "%x".format(azar.nextInt(16)) }
        val j = Jugador(token, codigo, limpio, avatar)
        porToken[token] = j; porCodigo[codigo] = j
        return JSONObject().put("token", token).put("codigo", codigo).put("apodo", limpio).put("avatar", avatar)
    }

    private fun apodoLibre(apodo: String, yo: Jugador?): String {
        val limpio = apodo.trim()
        if (limpio.isEmpty()) throw Fallo(400, "Escribe un apodo")
        if (porToken.values.any { it !== yo && it.apodo.equals(limpio, ignoreCase = true) })
            throw Fallo(409, "Ese apodo ya está en uso")
        return limpio
    }

    private fun yo(yo: Jugador, jugando: Boolean): JSONObject {
        yo.visto = System.currentTimeMillis(); yo.jugando = jugando
        val r = JSONObject()
            .put("amigos", JSONArray(yo.amigos.mapNotNull { porCodigo[it] }.map {
                JSONObject().put("codigo", it.codigo).put("apodo", it.apodo).put("enLinea", uno(enLinea(it)))
                    .put("jugando", uno(it.jugando)).put("avatar", it.avatar)
            }))
            .put("solicitudes", JSONArray(yo.solicitudes.mapNotNull { porCodigo[it] }.map {
                JSONObject().put("codigo", it.codigo).put("apodo", it.apodo).put("avatar", it.avatar)
            }))
            .put("avisos", JSONArray(yo.avisos.map { JSONObject().put("texto", it) }))
            .put("salas", JSONArray(yo.invitaciones.map { JSONObject().put("mesa", it.first).put("apodo", it.second) }))
            .put("avatar", yo.avatar)
        yo.avisos.clear(); yo.invitaciones.clear()
        return r
    }

    private fun solicitud(yo: Jugador, j: JSONObject): Jugador {
        val cod = j.optString("codigo")
        if (!yo.solicitudes.remove(cod)) throw Fallo(404, "No tienes esa solicitud")
        return porCodigo[cod] ?: throw Fallo(404, "No tienes esa solicitud")
    }

    private fun amigo(yo: Jugador, j: JSONObject): Jugador =
        porCodigo[j.optString("codigo")]?.takeIf { it.codigo in yo.amigos } ?: throw Fallo(404, "No es tu amigo")

    private fun hacerAmigos(a: Jugador, b: Jugador) {
        a.amigos.add(b.codigo); b.amigos.add(a.codigo)
        a.solicitudes.remove(b.codigo); b.solicitudes.remove(a.codigo)
    }

    private fun enLinea(j: Jugador) = System.currentTimeMillis() - j.visto < 15_000 || sockets.values.any { it.second === j }

    // ---------- El socket de la partida ----------

    private inner class Conexion(val url: HttpUrl) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@Servidor) { entrar(webSocket, url) }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@Servidor) {
                val (s, yo) = sockets[webSocket] ?: return
                accion(s, yo, try { JSONObject(text) } catch (_: Exception) { return })
                enviar(s)
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); salir(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = salir(webSocket)
    }

    private fun entrar(ws: WebSocket, url: HttpUrl) {
        val yo = porToken[url.queryParameter("token")] ?: run { ws.close(4001, "Tu sesión ya no es válida"); return }
        val cod = url.queryParameter("sala").orEmpty()
        val s = if (cod.isEmpty()) {
            var nuevo: String
            do nuevo = (1..4).joinToString("") { LETRAS[azar.nextInt(LETRAS.length)].toString() } while (nuevo in salas)
            Sala(nuevo, yo, url.queryParameter("reloj")?.toIntOrNull() ?: 10).also { salas[nuevo] = it }
        } else salas[cod.uppercase()] ?: run { ws.close(4004, "No existe la sala $cod"); return }
        sockets[ws] = s to yo
        if (s.fase == "espera" && yo !== s.anfitrion) {
            if (!s.privada) empezar(s, yo) else if (yo !in s.esperando) s.esperando.add(yo)
        }
        enviar(s)
    }

    private fun salir(ws: WebSocket) {
        synchronized(this) {
            val (s, yo) = sockets.remove(ws) ?: return
            if (sockets.values.none { it.second === yo }) s.esperando.remove(yo)
            if (s.fase == "espera" && sockets.values.none { it.first === s }) salas.remove(s.codigo) else enviar(s)
        }
    }

    private fun accion(s: Sala, yo: Jugador, j: JSONObject) {
        val color = colorDe(s, yo)
        val juega = s.fase == "juego" && color.isNotEmpty()
        when (j.optString("accion")) {
            "mover" -> if (juega && color == turno(s)) {
                val m = Jugada.deUci(j.optString("uci")) ?: return
                val ahora = System.currentTimeMillis()
                if (!s.partida.mover(m)) return
                s.relojes[if (color == "w") 0 else 1] -= (ahora - s.desde) / 1000.0
                s.desde = ahora
                s.san.add(m.uci()); s.ultima = m.uci(); s.oferta = ""
                when (s.partida.fin()) {
                    Partida.Fin.NO -> {}
                    Partida.Fin.JAQUE_MATE -> terminar(s, color, "jaque mate")
                    Partida.Fin.AHOGADO -> terminar(s, "", "rey ahogado")
                    Partida.Fin.REPETICION -> terminar(s, "", "repetición")
                    Partida.Fin.CINCUENTA -> terminar(s, "", "la regla de las cincuenta jugadas")
                    Partida.Fin.MATERIAL -> terminar(s, "", "material insuficiente")
                }
            }
            "rendirse" -> if (juega) terminar(s, otro(color), "abandono")
            "tablas" -> if (juega) { if (s.oferta == otro(color)) terminar(s, "", "acuerdo") else s.oferta = color }
            "revancha" -> if (s.fase == "fin" && color.isNotEmpty()) {
                s.revancha.add(color)
                if (s.revancha.size == 2) {
                    val rival = s.blancas
                    s.blancas = s.negras!!
                    empezar(s, rival)
                }
            }
            "privada" -> if (s.fase == "espera" && yo === s.anfitrion) s.privada = !s.privada
            "admitir" -> if (s.fase == "espera" && yo === s.anfitrion) {
                s.esperando.firstOrNull { it.apodo == j.optString("apodo") }?.let { empezar(s, it) }
            }
        }
    }

    private fun empezar(s: Sala, negras: Jugador) {
        s.negras = negras; s.esperando.remove(negras)
        s.fase = "juego"; s.partida = Partida(); s.san.clear(); s.ultima = ""
        s.relojes.fill(s.reloj * 60.0); s.desde = System.currentTimeMillis()
        s.resultado = null; s.oferta = ""; s.revancha.clear(); s.subio.clear()
    }

    private fun terminar(s: Sala, ganador: String, motivo: String) {
        val mueve = if (turno(s) == "w") 0 else 1
        s.relojes[mueve] = restante(s, turno(s))
        s.fase = "fin"
        for ((j, color) in listOf(s.blancas to "w", s.negras!! to "b")) {
            val antes = nivel(j)
            when (ganador) { "" -> j.tablas++; color -> j.ganadas++; else -> j.perdidas++ }
            if (nivel(j) > antes) s.subio[j.codigo] = "¡Subiste a ${RANGOS[nivel(j)].first}!"
        }
        val texto = when (ganador) { "w" -> "Ganan las blancas"; "b" -> "Ganan las negras"; else -> "Tablas" } + " por $motivo"
        s.resultado = JSONObject().put("r", when (ganador) { "w" -> "1-0"; "b" -> "0-1"; else -> "1/2-1/2" })
            .put("motivo", motivo).put("texto", texto).put("ganador", ganador).put("cuenta", 1)
    }

    private fun turno(s: Sala) = if (s.partida.pos.blancas) "w" else "b"
    private fun otro(color: String) = if (color == "w") "b" else "w"
    private fun colorDe(s: Sala, j: Jugador) = when { j === s.blancas -> "w"; j === s.negras -> "b"; else -> "" }

    private fun restante(s: Sala, color: String): Double {
        val i = if (color == "w") 0 else 1
        val corre = s.fase == "juego" && turno(s) == color
        return (s.relojes[i] - if (corre) (System.currentTimeMillis() - s.desde) / 1000.0 else 0.0).coerceAtLeast(0.0)
    }

    private fun lado(s: Sala, j: Jugador?): JSONObject = if (j == null) JSONObject() else JSONObject()
        .put("apodo", j.apodo).put("codigo", j.codigo).put("rango", rango(j))
        .put("conectado", uno(sockets.values.any { it.first === s && it.second === j }))

    /** Manda el estado entero de la sala a cada socket suyo, con su propio `yo`. */
    private fun enviar(s: Sala) {
        val pos = s.partida.pos
        for ((ws, par) in sockets) if (par.first === s) {
            val yo = par.second
            ws.send(JSONObject().put("sala", s.codigo).put("privada", uno(s.privada)).put("fase", s.fase)
                .put("reloj", s.reloj).put("anfitrion", uno(yo === s.anfitrion))
                .put("esperando", JSONArray(s.esperando.map { it.apodo })).put("yo", colorDe(s, yo))
                .put("blancas", lado(s, s.blancas)).put("negras", lado(s, s.negras))
                .put("fen", "${pos.clave()} ${pos.medio} ${s.san.size / 2 + 1}")
                .put("san", JSONArray(s.san)).put("ultima", s.ultima).put("jaque", uno(pos.enJaque()))
                .put("turno", turno(s)).put("relojes", JSONArray(listOf(restante(s, "w"), restante(s, "b"))))
                .put("resultado", s.resultado).put("oferta", s.oferta)
                .put("revancha", JSONArray(s.revancha.toList())).put("subio", s.subio[yo.codigo] ?: "")
                .toString())
        }
    }

    private fun uno(b: Boolean) = if (b) 1 else 0

    fun nivel(j: Jugador) = RANGOS.indexOfLast { j.ganadas >= it.second }

    companion object {
        private const val LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        /** Rangos por victorias: los datos del stand-in. */
        val RANGOS = listOf("Peón" to 0, "Caballo" to 3, "Alfil" to 6, "Torre" to 10, "Dama" to 15, "Rey" to 20, "Rey de Reyes" to 30)
    }
}
