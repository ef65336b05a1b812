package com.pelrizo.reydereyes

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Tu cuenta en Zona Gamer: nombre clave + código de 6 caracteres.
 *
 * Sirve para dos cosas:
 *  - Listar tus amigos y su estado en línea (sondeo cada 5 s, 12 s en partida).
 *  - Aceptarte si alguien te agregó por código, y descubrir quién te agregó.
 */
class Cuenta(
    context: Context,
    /** Llama esto con texto listo para mostrar (toast/notificación). */
    private val alNotificar: (Noticia) -> Unit,
    /** Llama esto cuando cambie la lista o una sesión inválida. */
    private val alCambiar: () -> Unit
) {
    /**
     * accion and dato go together: "ACEPTAR" carries a player code and "UNIRSE" carries a mesa.
     */
    data class Noticia(
        val texto: String,
        val accion: String? = null,
        val dato: String? = null,
    )

    data class Amigo(
        val codigo: String,
        val apodo: String,
        val enLinea: Boolean,
        val jugando: Boolean,
        val avatar: String = "",
    )

    /**
     * enviada can be changed in place after a search, without rebuilding the list.
     */
    data class Jugador(
        val codigo: String,
        val apodo: String,
        val enLinea: Boolean,
        var enviada: Boolean,   // mutable
        val avatar: String = "",
    )

    data class SalaAbierta(
        val sala: String,
        val anfitrion: String,
        val privada: Boolean,
        val amigo: Boolean,
        val reloj: Int,
        val rango: String,
    )

    /** Tu perfil completo: marcador y rango. Viene de /perfil. */
    data class Perfil(
        val ganadas: Int,
        val perdidas: Int,
        val tablas: Int,
        val rango: Rango,
        val rangos: List<Pair<String, Int>>,
    )

    /** Tu rango + progreso hacia el siguiente. */
    data class Rango(
        val nombre: String,
        val nivel: Int,
        val ganadas: Int,
        val siguiente: String,
        val faltan: Int,
    )

    data class Clasificado(
        val apodo: String,
        val ganadas: Int, val perdidas: Int, val tablas: Int,
        val rango: String,
    )

    private val prefs: SharedPreferences =
        context.getSharedPreferences("cuenta", Context.MODE_PRIVATE)

    /**
     * One background thread, so requests run one at a time in the order they were queued.
     */
    private val hilo = Executors.newSingleThreadExecutor()
    private val principal = Handler(Looper.getMainLooper())

    var amigos: List<Amigo> = emptyList()
        private set

    /** (código, apodo) de quienes quieren ser tus amigos. */
    var solicitudes: List<Pair<String, String>> = emptyList()
        private set

    /** Avatar de cada jugador conocido (amigos y solicitudes), por código. */
    val avatares = HashMap<String, String>()

    /** Resultado de la última búsqueda de jugadores en Internet. */
    var encontrados: List<Jugador> = emptyList()
        private set

    /**
     * This is true between empezar() and detener(). Only consultar() checks it.
     */
    private var activo = false

    /** Si estás en partida; se envía al servidor en cada sondeo. */
    var jugando: Boolean = false

    // IDs ya avisados, para no repetir la notificación a cada sondeo.
    private val solicitudesVistas = HashSet<String>()
    /**
     * Both sets survive olvidar(), so they keep suppressing repeats after a new sign-in in the
     * same instance.
     */
    private val salasVistas = HashSet<String>()

    // Para no disparar alCambiar() en cada sondeo si nada cambió (evita parpadeo).
    private var ultimaFirma = ""

    /** Token de sesión; vacío si aún no hay cuenta. */
    val token: String get() = prefs.getString("token", "") ?: ""
    /**
     * The server-assigned code is stored without a dash, 6 characters long, as codigoBonito
     * expects.
     */
    val codigo: String get() = prefs.getString("codigo", "") ?: ""
    val apodo: String get() = prefs.getString("apodo", "") ?: ""
    /**
     * An account needs both a token and a name. Either one empty counts as no account.
     */
    val tiene: Boolean get() = token.isNotEmpty() && apodo.isNotEmpty()

    /** Tu propio avatar, guardado localmente. */
    val avatar: String get() = prefs.getString("avatar", "") ?: ""

    /** Código con formato XXX-XXX para mostrarlo y compartirlo. */
    val codigoBonito: String
        get() = if (codigo.length == 6) "${codigo.substring(0, 3)}-${codigo.substring(3)}" else codigo

    // ---------- Sondeo ----------
    fun empezar() {
        // Without this guard, a second call would start a second polling loop.
        if (activo) return
        activo = true
        consultar()
    }

    fun detener() { activo = false; principal.removeCallbacks(sondeo) }

    private val sondeo = Runnable { consultar() }

    private fun consultar() {
        if (!activo) return

        if (tiene) {
            val body = JSONObject()
                .put("token", token)
                .put("jugando", if (jugando) 1 else 0)
            // A 401 means the stored token was rejected. olvidar() wipes prefs first, so
            // alCambiar() observers already see tiene == false.
            post("/yo", body) { code, j ->
                if (code == 401) {
                    // Sesión inválida → olvida local y avisa del cambio.
                    olvidar()
                    alCambiar()
                }
                if (code == 200 && j != null) leer(j)
            }
        }

        // 12 s while in a match, otherwise 5 s.
        val demora = if (jugando) 12_000L else 5_000L
        // The loop is rescheduled even without an account, so it picks up a session created later.
        // It stops only when activo is false.
        principal.postDelayed(sondeo, demora)
    }

    /** Consulta TODO de inmediato (lista, avatar y solicitudes nuevas),
     *  sin esperar al siguiente sondeo. Útil tras aceptar o agregar. */
    fun ya() = principal.post {
        if (tiene) {
            val body = JSONObject().put("token", token).put("jugando", if (jugando) 1 else 0)
            // Unlike the poll, this does not handle 401. An invalid session is cleared on the next
            // regular poll.
            post("/yo", body) { code, j -> if (code == 200 && j != null) leer(j) }
        }
    }

    private fun leer(j: JSONObject) {
        // Amigos con su estado en línea.
        amigos = lista(j.optJSONArray("amigos")).map { a ->
            Amigo(
                codigo = a.optString("codigo"),
                apodo = a.optString("apodo"),
                enLinea = a.optInt("enLinea") == 1,
                jugando = a.optInt("jugando") == 1,
                avatar = a.optString("avatar"),
            )
        }

        // Solicitudes esperando tu aceptación.
        solicitudes = lista(j.optJSONArray("solicitudes"))
            .map {
                // Requesters' avatars are cached too, so they can be shown before they become
                // friends.
                avatares[it.optString("codigo")] = it.optString("avatar")
                it.optString("codigo") to it.optString("apodo")
            }

        // Caché de avatares: tus amigos + los que ya pidieron ser tus amigos.
        for (a in amigos) avatares[a.codigo] = a.avatar

        // Tu propio avatar, guardado localmente.
        j.optString("avatar").takeIf { it.isNotEmpty() }?.let {
            prefs.edit().putString("avatar", it).apply()
        }

        // Avisar de solicitudes nuevas (una sola vez por código).
        for ((cod, apo) in solicitudes) {
            // add() returns false for a code already seen, so each request is announced only once
            // per Cuenta instance.
            if (solicitudesVistas.add(cod)) {
                alNotificar(Noticia("$apo quiere ser tu amigo", accion = "ACEPTAR", dato = cod))
            }
        }

        // Avisos del servidor, salvo solicitudes de amistad y altas de jugadores.
        for (a in lista(j.optJSONArray("avisos"))) {
            val texto = a.optString("texto")
            // These two kinds are skipped because friend requests are already announced above with
            // an ACEPTAR action.
            if (!texto.contains("quiere ser tu amigo") && !texto.startsWith("Nuevo jugador")) {
                alNotificar(Noticia(texto))
            }
        }

        // Invitaciones nuevas a una sala, con botón UNIRSE (una sola vez por mesa).
        for (s in lista(j.optJSONArray("salas"))) {
            val mesa = s.optString("mesa")
            // Each mesa is announced once. salasVistas is never cleared, so a repeat invitation to
            // the same mesa stays silent.
            if (salasVistas.add(mesa)) {
                alNotificar(Noticia(
                    "${s.optString("apodo")} te invita a su sala $mesa",
                    accion = "UNIRSE", dato = mesa
                ))
            }
        }

        // Avisar SI (y solo si) cambió algo (amigos / solicitudes).
        val firma = amigos.toString() + solicitudes.toString()
        // The signature is the text of both lists. Any change in online status, playing flag,
        // avatar or a pending request fires alCambiar() once. An identical poll fires nothing.
        if (firma != ultimaFirma) {
            ultimaFirma = firma
            alCambiar()
        }
    }

    // ---------- Operaciones ----------

    /** Crea la cuenta con este nombre (el servidor elige el código). */
    fun crear(apodo: String, fin: (String?) -> Unit) {
        val cuerpo = JSONObject().put("apodo", apodo)
            .put("avatar", Avatar.texto(Avatar.azar()))
        post("/cuenta", cuerpo) { code, j ->
            if (code == 200 && j != null) {
                prefs.edit()
                    .putString("token", j.optString("token"))
                    .putString("codigo", j.optString("codigo"))
                    .putString("apodo", j.optString("apodo"))
                    .putString("avatar", j.optString("avatar"))
                    .apply()
                // The token is already readable here because apply() updates the in-memory prefs
                // at once. That lets ya() send it.
                ya()
                fin(null)
            } else fin(error(code, j, "No se pudo crear la cuenta"))
        }
    }

    fun cambiarApodo(nuevo: String, fin: (String?) -> Unit) {
        val cuerpo = JSONObject().put("token", token).put("apodo", nuevo)
        post("/apodo", cuerpo) { code, j ->
            if (code == 200) prefs.edit().putString("apodo", nuevo.trim()).apply()
            fin(if (code == 200) null else error(code, j, "No se pudo cambiar"))
        }
    }

    /** Sube el avatar. */
    @Throws(JSONException::class)
    fun guardarAvatar(av: String, fin: (String?) -> Unit) {
        val cuerpo = JSONObject().put("token", token).put("avatar", av)
        post("/avatar", cuerpo) { code, j ->
            if (code == 200) prefs.edit().putString("avatar", av).apply()
            fin(if (code == 200) null else error(code, j, "No se pudo guardar el avatar"))
        }
    }

    /** Agregar un amigo por código. */
    fun agregar(cod: String) =
        accion("/amigos/agregar", cod, "Solicitud enviada: serán amigos cuando la acepte")

    /** Aceptar una solicitud para que sean amigos. Refresca al toque. */
    fun aceptar(cod: String) {
        accion("/amigos/aceptar", cod, "¡Ya son amigos!")
        // Forgetting the code lets a later request from the same player notify again.
        solicitudesVistas.remove(cod)
    }

    /** Quita una solicitud pendiente (la rechaza). */
    fun rechazar(cod: String) = accion("/amigos/rechazar", cod, null)

    fun quitar(cod: String) = accion("/amigos/quitar", cod, "Amigo eliminado")

    /** Invitar a un amigo a tu mesa. */
    fun invitar(cod: String, mesa: String) {
        val body = JSONObject().put("token", token).put("codigo", cod).put("mesa", mesa)
        post("/invitar", body) { code, j ->
            alNotificar(Noticia(if (code == 200) "Invitación enviada" else error(code, j, "No se pudo invitar")))
        }
    }

    /** Buscar jugadores de internet por apodo o código.
     *  Pone el resultado en [encontrados] y llama [fin]. */
    fun buscar(texto: String, fin: () -> Unit) {
        val body = JSONObject().put("token", token).put("buscar", texto)
        post("/jugadores", body) { code, j ->
            if (code == 200 && j != null) {
                // When the search fails, encontrados keeps the previous result, but fin() is still
                // called.
                encontrados = lista(j.optJSONArray("jugadores")).map { a ->
                    Jugador(a.optString("codigo"), a.optString("apodo"),
                            a.optInt("enLinea") == 1, a.optInt("enviada") == 1,
                            avatar = a.optString("avatar"))
                }
            }
            fin()
        }
    }

    private fun accion(ruta: String, cod: String, listo: String?) {
        // Normalizes the code, for example " abc-123 " becomes "ABC123".
        val limpio = cod.trim().uppercase().replace("-", "")
        post(ruta, JSONObject().put("token", token).put("codigo", limpio)) { code, j ->
            if (code != 200) alNotificar(Noticia(error(code, j, "No se pudo")))
            else if (listo != null) alNotificar(Noticia(listo))
            ya()
        }
    }

    /** Descarga tu perfil: marcador y rango. */
    fun perfil(fin: (Perfil?) -> Unit) {
        post("/perfil", JSONObject().put("token", token)) { code, j ->
            if (code != 200 || j == null) { fin(null); return@post }
            val rangos = j.optJSONArray("rangos")?.let { arr ->
                (0 until arr.length()).map {
                    arr.getJSONObject(it).let { r -> r.optString("nombre") to r.optInt("desde") }
                }
            } ?: emptyList()
            fin(Perfil(
                ganadas = j.optInt("ganadas"),
                perdidas = j.optInt("perdidas"),
                tablas = j.optInt("tablas"),
                rango = rango(j.optJSONObject("rango")),
                rangos = rangos,
            ))
        }
    }

    /** Lista las salas abiertas; null si la consulta falla. */
    fun salas(fin: (List<SalaAbierta>?) -> Unit) {
        post("/salas", JSONObject().put("token", token)) { code, j ->
            if (code != 200 || j == null) { fin(null); return@post }
            fin(lista(j.optJSONArray("salas")).map {
                SalaAbierta(
                    sala = it.optString("sala"),
                    anfitrion = it.optString("anfitrion"),
                    privada = it.optInt("privada") == 1,
                    amigo = it.optInt("amigo") == 1,
                    reloj = it.optInt("reloj"),
                    rango = it.optString("rango"),
                )
            })
        }
    }

    /** Top de ranking que sirve el propio servidor. Sin cuenta. */
    fun clasificacion(fin: (List<Clasificado>?) -> Unit) {
        // This uses the same single thread as post(), so it waits behind any queued requests.
        hilo.execute {
            var resultado: List<Clasificado>? = null
            try {
                val url = URL("$BASE/clasificacion")
                val conexion = url.openConnection() as HttpURLConnection
                conexion.connectTimeout = 10_000
                conexion.readTimeout = 15_000
                val texto = conexion.inputStream.bufferedReader().use { it.readText() }
                resultado = lista(JSONObject(texto).optJSONArray("jugadores")).map {
                    Clasificado(it.optString("apodo"), it.optInt("ganadas"),
                                it.optInt("perdidas"), it.optInt("tablas"), it.optString("rango"))
                }
                conexion.disconnect()
            } catch (_: Exception) { /* sin red */ }
            // resultado is null on any network or parse failure, and the callback runs on the main
            // thread.
            principal.post { fin(resultado) }
        }
    }

    /**
     * This clears every stored key, including token, codigo, apodo and avatar. avatares and
     * encontrados are kept.
     */
    fun olvidar() {
        prefs.edit().clear().apply()
        amigos = emptyList()
        solicitudes = emptyList()
    }

    // ---------- Red ----------
    private fun error(code: Int, j: JSONObject?, otro: String): String = when {
        code == 0 -> "Sin conexión: revisa tu internet"
        // The server's "detail" text is preferred. If it is missing or empty, the fallback text is
        // used.
        j != null -> j.optString("detail").ifEmpty { otro }
        else -> otro
    }

    /**
     * Array entries that are not JSON objects are dropped. A missing array gives an empty list.
     */
    private fun lista(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    private fun post(ruta: String, cuerpo: JSONObject, fin: (Int, JSONObject?) -> Unit) {
        hilo.execute {
            var code = 0
            var resultado: JSONObject? = null
            try {
                val url = URL("$BASE$ruta")
                val conexion = url.openConnection() as HttpURLConnection
                conexion.requestMethod = "POST"
                conexion.connectTimeout = 10_000
                conexion.readTimeout = 15_000
                conexion.doOutput = true
                conexion.setRequestProperty("Content-Type", "application/json")
                conexion.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
                code = conexion.responseCode
                // Non-2xx replies are read from errorStream so the server's "detail" text can
                // reach error(). errorStream can be null, so texto may be null.
                val leer = if (code in 200..299) conexion.inputStream else conexion.errorStream
                val texto = leer?.bufferedReader()?.use { it.readText() }
                if (texto != null) {
                    // A body that is not a JSON object leaves resultado null, but the status code
                    // is still passed on.
                    try { resultado = JSONObject(texto) } catch (_: Exception) { }
                }
                conexion.disconnect()
            } catch (_: Exception) {
                // Se conserva el código recibido (0 si no hubo respuesta).
            }
            // Callbacks always run on the main thread. code stays 0 when no HTTP status arrived,
            // and error() turns 0 into the no-connection message.
            principal.post { fin(code, resultado) }
        }
    }

    companion object {
        private val BASE = BuildConfig.SERVIDOR

        /** Lee un rango del JSON; sin datos, devuelve el rango inicial. */
        fun rango(j: JSONObject?) = Rango(
            nombre = j?.optString("nombre") ?: "Peón",
            nivel = j?.optInt("nivel") ?: 0,
            ganadas = j?.optInt("ganadas") ?: 0,
            siguiente = j?.optString("siguiente") ?: "",
            faltan = j?.optInt("faltan") ?: 0,
        )
    }
}
