// Stand-in for the device's local sockets, which do not work under Robolectric: shadows of
// android.net.LocalServerSocket and LocalSocket over loopback java.net sockets, the socket's name
// mapped to its port, so that a client connects by name as adb does.
package com.tencent.mm.plugin.devtools.shadows

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(LocalServerSocket::class)
class ShadowLocalServerSocket {
    private lateinit var server: ServerSocket

    @Implementation
    fun __constructor__(name: String) {
        server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        ports[name] = server.localPort
    }

    @Implementation
    fun accept(): LocalSocket {
        val accepted = server.accept()
        return LocalSocket().also { Shadow.extract<ShadowLocalSocket>(it).socket = accepted }
    }

    @Implementation
    fun close() {
        server.close()
    }

    companion object {
        val ports = ConcurrentHashMap<String, Int>()
    }
}

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    lateinit var socket: Socket

    /** A client connection; its reads give up after 10 s so that a test never hangs. */
    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        val port = ShadowLocalServerSocket.ports[endpoint.name] ?: throw IOException("Connection refused")
        // Reads here time out after 10 s. A real LocalSocket has no read timeout unless
        // setSoTimeout is called.
        socket = Socket(InetAddress.getLoopbackAddress(), port).apply { soTimeout = 10_000 }
    }

    @Implementation
    fun getInputStream(): InputStream = socket.getInputStream()

    @Implementation
    fun getOutputStream(): OutputStream = socket.getOutputStream()

    @Implementation
    fun close() {
        socket.close()
    }
}
