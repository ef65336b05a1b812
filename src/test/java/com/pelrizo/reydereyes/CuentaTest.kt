/*
 * Tests the Cuenta branches the screens depend on: losing a session, keeping one polling loop
 * across a stop and a start, turning failures into user texts, and reporting notices and changes
 * only once. Cuenta is built with two callbacks. One collects each Noticia and the other counts
 * change signals. Each test runs it against a local Servidor or against a MockWebServer bound to
 * the host and port of BuildConfig.SERVIDOR.
 */
package com.pelrizo.reydereyes

import com.pelrizo.reydereyes.stubs.Servidor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress

/** Las ramas de Cuenta en que descansan las pantallas. */
@RunWith(RobolectricTestRunner::class)
class CuentaTest {
    private val noticias = ArrayList<Cuenta.Noticia>()
    private var cambios = 0
    private fun cuenta() = Cuenta(RuntimeEnvironment.getApplication(), { noticias.add(it) }) { cambios++ }

    /**
     * Stops the server even when the test fails, which frees the port for the next server.
     */
    private fun conServidor(prueba: (Servidor) -> Unit) {
        val s = Servidor().iniciar()
        try { prueba(s) } finally { s.parar() }
    }

    /**
     * crear reports null on success, so the wait ends only once the account exists.
     */
    private fun creada(c: Cuenta, apodo: String) {
        var listo = false
        c.crear(apodo) { listo = it == null }
        hasta("cuenta") { listo }
    }

    @Test fun un401OlvidaLaSesion() = conServidor { s ->
        val c = cuenta()
        creada(c, "Ana")
        // Clearing the tokens makes the server forget the session. The next poll must then empty
        // the token and fire exactly one change.
        s.porToken.clear()
        val antes = cambios
        c.empezar()
        hasta("olvido") { !c.tiene }
        c.detener()
        assertEquals("", c.token)
        assertEquals(antes + 1, cambios)
    }

    @Test fun detenerYEmpezarEnseguidaDejanUnSoloSondeo() {
        val c = cuenta()
        conServidor { creada(c, "Ana") }
        val url = BuildConfig.SERVIDOR.toHttpUrl()
        val web = MockWebServer()
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{}")
        }
        // Takes over the address the account talks to and answers every request with an empty
        // object, so the requests can be counted.
        web.start(InetAddress.getByName(url.host), url.port)
        try {
            // If detener did not end the first loop, restarting at once would leave two loops
            // running. The extra 300 ms of real time would then let a fourth request arrive.
            c.empezar(); c.detener(); c.empezar()
            esperar(5000)
            hasta("sondeos") { web.requestCount >= 3 }
            Thread.sleep(300)
            assertEquals(3, web.requestCount)
        } finally { c.detener(); web.shutdown() }
    }

    @Test fun textoDelError() {
        val c = cuenta()
        var error: String? = null
        // No server is listening yet, so the connection error text is expected.
        c.cambiarApodo("x") { error = it }
        hasta("sin conexión") { error != null }
        assertEquals("Sin conexión: revisa tu internet", error)

        conServidor {
            error = null
            creada(c, "Ana")
            otroJugador("Beto")
            c.cambiarApodo("Beto") { error = it }
            hasta("detalle") { error != null }
            assertEquals("Ese apodo ya está en uso", error)
        }

        val url = BuildConfig.SERVIDOR.toHttpUrl()
        val web = MockWebServer()
        // A 500 reply whose body is not JSON must give the generic failure text, unlike the
        // server's own detail message in the case above.
        web.enqueue(MockResponse().setResponseCode(500).setBody("roto"))
        web.start(InetAddress.getByName(url.host), url.port)
        try {
            error = null
            c.cambiarApodo("Ana") { error = it }
            hasta("genérico") { error != null }
            assertEquals("No se pudo cambiar", error)
        } finally { web.shutdown() }
    }

    @Test fun solicitudEInvitacionSeAvisanUnaVezYCambiosSoloSiCambian() = conServidor {
        val c = cuenta()
        creada(c, "Ana")
        val beto = otroJugador("Beto").getString("token")
        // One poll: trigger it, run the main looper, give the reply real time to arrive, then run
        // the looper again so the reply is handled.
        fun sondeo() { c.ya(); esperar(); Thread.sleep(300); esperar() }
        sondeo()
        val cambiosSinNada = cambios
        // A poll that finds nothing new must not fire a change.
        sondeo()
        assertEquals(cambiosSinNada, cambios)

        pedir("/amigos/agregar", JSONObject().put("token", beto).put("codigo", c.codigo))
        sondeo(); sondeo()
        assertEquals(listOf("ACEPTAR"), noticias.map { it.accion })
        assertEquals(cambiosSinNada + 1, cambios)

        c.aceptar(c.solicitudes.single().first)
        hasta("amigos") { c.amigos.isNotEmpty() }
        noticias.clear()
        // The same invitation is sent twice with a poll after each. It must yield a single notice,
        // compared by value.
        repeat(2) {
            pedir("/invitar", JSONObject().put("token", beto).put("codigo", c.codigo).put("mesa", "AB12"))
            sondeo()
        }
        assertEquals(listOf(Cuenta.Noticia("Beto te invita a su sala AB12", "UNIRSE", "AB12")), noticias)
        assertFalse(c.solicitudes.isNotEmpty())
    }
}
