/*
 * STAND-IN: not the real game server, which is not ours and is not rebuilt here.
 * A plain server that keeps players, friendships and rooms in memory and answers as
 * ../shared/SERVIDOR.md says, so that the app's own code can run against this machine.
 * It serves through OkHttp's MockWebServer with a Dispatcher on 127.0.0.1, at the port of
 * the SERVIDOR setting (BuildConfig.SERVIDOR).
 */
package com.pelrizo.reydereyes.stubs

import com.pelrizo.reydereyes.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.security.SecureRandom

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

    /** Un error con el texto que verá el jugador. */
    class Fallo(val codigo: Int, val detalle: String) : Exception(detalle)

    private val web = MockWebServer()
    private val azar = SecureRandom()
    private val base = BuildConfig.SERVIDOR.toHttpUrl()
    private val prefijo = base.encodedPath.trimEnd('/')
    val porToken = HashMap<String, Jugador>()
    val porCodigo = HashMap<String, Jugador>()

    fun iniciar(): Servidor {
        web.dispatcher = this
        web.start(InetAddress.getByName(base.host), base.port)
        return this
    }

    fun parar() = web.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val ruta = request.requestUrl!!.encodedPath.removePrefix(prefijo)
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
            "/perfil" -> {
                val n = nivel(yo)
                val sig = RANGOS.getOrNull(n + 1)
                return nada.put("ganadas", yo.ganadas).put("perdidas", yo.perdidas).put("tablas", yo.tablas)
                    .put("rango", JSONObject().put("nombre", RANGOS[n].first).put("nivel", n).put("ganadas", yo.ganadas)
                        .put("siguiente", sig?.first ?: "").put("faltan", sig?.let { it.second - yo.ganadas } ?: 0))
                    .put("rangos", JSONArray(RANGOS.map { JSONObject().put("nombre", it.first).put("desde", it.second) }))
            }
            else -> throw Fallo(404, "No existe $ruta")
        }
        return nada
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

    private fun enLinea(j: Jugador) = System.currentTimeMillis() - j.visto < 15_000

    private fun uno(b: Boolean) = if (b) 1 else 0

    fun nivel(j: Jugador) = RANGOS.indexOfLast { j.ganadas >= it.second }

    companion object {
        private const val LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        /** Rangos por victorias: los datos del stand-in. */
        val RANGOS = listOf("Peón" to 0, "Caballo" to 3, "Alfil" to 6, "Torre" to 10, "Dama" to 15, "Rey" to 20, "Rey de Reyes" to 30)
    }
}
