package com.pelrizo.reydereyes

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/** Conexión websocket de la partida. Los mensajes y cierres se entregan
 * en el hilo principal y solo si pertenecen a la sesión activa. */
class Red(
    private val alRecibir: (JSONObject) -> Unit,
    private val alCerrar: (String) -> Unit
) {
    private val cliente = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .socketFactory(SinDemora())
        .build()
    private val principal = Handler(Looper.getMainLooper())
    @Volatile private var ws: WebSocket? = null
    /**
     * Touched only on the main thread; listener callbacks compare against it after posting there,
     * so events from a replaced socket are dropped.
     */
    private var activa = 0          // cada partida lleva su número de sesión

    val conectado: Boolean get() = ws != null

    fun conectar(token: String, sala: String, reloj: Int = 10) {
        cerrar()
        // cerrar() has already bumped activa, so this takes a fresh number that no older listener
        // holds.
        val sesion = ++activa       // cerrar() ya subió activa
        // The ws upgrade URL is derived from the https base; token and sala are URL-encoded so
        // special characters cannot break the query.
        val url = BuildConfig.SERVIDOR
            .replace("https://", "wss://") +
            "/ws?v=1&token=${URLEncoder.encode(token, "UTF-8")}" +
            "&sala=${URLEncoder.encode(sala, "UTF-8")}&reloj=$reloj"
        ws = cliente.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Non-JSON frames are silently ignored.
                    val j = try { JSONObject(text) } catch (e: Exception) { return }
                    principal.post { if (sesion == activa) alRecibir(j) }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    principal.post {
                        if (sesion != activa) return@post  // partida anterior: silencio
                        // Only cleared if this is still the active session, so a late failure
                        // cannot null out a newer connection.
                        ws = null
                        alCerrar("Se perdió la conexión con el servidor. Revisa tu internet.")
                    }
                }

                // OkHttp calls onClosed only once this side answers the server's close.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    principal.post {
                        if (sesion != activa) return@post
                        ws = null
                        // The server's reason is passed on; empty text marks an orderly close
                        // without one, as opposed to the failure message.
                        alCerrar(reason)
                    }
                }
            })
    }

    /**
     * Silently drops the message when not connected.
     */
    fun enviar(j: JSONObject) { ws?.send(j.toString()) }

    /**
     * Bumping activa first invalidates callbacks already posted for this socket, so closing never
     * triggers alCerrar.
     */
    fun cerrar() { activa++; ws?.close(1000, "adios"); ws = null }
}
