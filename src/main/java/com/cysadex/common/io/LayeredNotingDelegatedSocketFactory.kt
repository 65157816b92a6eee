/*
 * Extends the noting factory to layered sockets, for example TLS over an existing connection. The
 * layered createSocket forwards to the wrapped LayeredSocketFactory and then records the socket it
 * was given, not the returned one, as lastSocket.
 */
package com.cysadex.common.io

import com.cysadex.log.Logger

import java.net.Socket

import org.apache.http.conn.scheme.LayeredSocketFactory

class LayeredNotingDelegatedSocketFactory(socketFactory: LayeredSocketFactory) : NotingDelegatedSocketFactory<LayeredSocketFactory>(socketFactory), LayeredSocketFactory {
    companion object {
        private val log = Logger(LayeredNotingDelegatedSocketFactory::class.java)
    }

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        log.d("Creating a layered socket from socket: $socket")
        val createdSocket = socketFactory.createSocket(socket, host, port, autoClose)
        onSocketCreated(socket)
        return createdSocket
    }
}
