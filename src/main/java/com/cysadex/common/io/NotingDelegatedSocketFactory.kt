/*
 * Wraps an Apache SocketFactory and forwards every call to it with debug logging. It keeps in
 * lastSocket whichever socket was last passed to onSocketCreated. The plain createSocket reports
 * each socket it creates, while connectSocket only logs and leaves lastSocket unchanged.
 * Subclasses reach the delegate through socketFactory and call onSocketCreated from their own
 * creation paths.
 */
package com.cysadex.common.io

import com.cysadex.log.Logger

import java.net.InetAddress
import java.net.Socket

import org.apache.http.conn.scheme.SocketFactory
import org.apache.http.params.HttpParams

abstract class NotingDelegatedSocketFactory<out T : SocketFactory>(protected val socketFactory: T) : SocketFactory {

    // The most recently created socket
    @Volatile
    var lastSocket : Socket? = null
        private set(socket) {
            field = socket
        }
    companion object {
        private val log = Logger(NotingDelegatedSocketFactory::class.java)
    }

    override fun connectSocket(sock : Socket,
               host: String,
               port: Int,
               localAddress: InetAddress?,
               localPort: Int,
               params: HttpParams): Socket {
        // Hash codes pair each input socket with the returned socket in the log, because a
        // delegate may return a different object.
        log.d("connect socket ${sock.hashCode()} to $host:$port")
        val socket = socketFactory.connectSocket(sock, host, port, localAddress, localPort, params)
        log.d("Return socket ${socket.hashCode()} $socket")
        return socket
    }

    override fun createSocket(): Socket? {
        log.d("Creating a plain socket")
        // The delegate's result is passed to onSocketCreated, whose parameter is non-null, so a
        // null from the delegate fails there with a NullPointerException.
        val socket = socketFactory.createSocket()
        onSocketCreated(socket)
        return socket
    }

    override fun isSecure(sock: Socket): Boolean {
        return socketFactory.isSecure(sock)
    }

    protected fun onSocketCreated(lastSocket : Socket) {
        log.d("new socket $lastSocket@${lastSocket.hashCode()}")
        this.lastSocket = lastSocket
    }
}
