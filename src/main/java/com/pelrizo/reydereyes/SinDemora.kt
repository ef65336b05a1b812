/*
 * Wraps the platform's default socket factory so that every socket made through any of its five
 * overloads has TCP_NODELAY set before it is returned; Red gives it to OkHttp so small websocket
 * messages are sent without Nagle batching delay.
 */
package com.pelrizo.reydereyes

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/** Desactiva el algoritmo de Nagle en cada socket de la red. */
internal class SinDemora : SocketFactory() {
    private val base = getDefault()
    /**
     * apply hands back the same socket, so each overload returns the base factory's socket itself,
     * just with the flag turned on.
     */
    private fun sinDemora(s: Socket) = s.apply { tcpNoDelay = true }
    override fun createSocket(): Socket = sinDemora(base.createSocket())
    override fun createSocket(host: String, port: Int): Socket =
        sinDemora(base.createSocket(host, port))
    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
        sinDemora(base.createSocket(host, port, local, localPort))
    override fun createSocket(host: InetAddress, port: Int): Socket =
        sinDemora(base.createSocket(host, port))
    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
        sinDemora(base.createSocket(host, port, local, localPort))
}
