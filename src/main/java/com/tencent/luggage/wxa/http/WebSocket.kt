/*
 * Serves a WebSocket over a LocalSocket. handleRequest checks the Upgrade and key headers, answers
 * 101 with the accept hash through DevToolsService.writeResponseMessage, then reads client frames
 * in a loop and hands text frames to the listener. The WebSocketSession writes to the same output
 * stream as that response writer, and the listener replies through it. Pings get pongs, and a
 * close frame is echoed before onClose runs and the socket is closed.
 */
package com.tencent.luggage.wxa.http

import android.net.LocalSocket
import com.tencent.mm.plugin.devtools.DevToolsService
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64

abstract class WebSocketListener {
    open fun onOpen(session: WebSocketSession?) {
    }

    abstract fun onMessage(session: WebSocketSession?, message: String)

    abstract fun onClose(session: WebSocketSession?, code: Int, reason: String?)
}

/** The server side of one WebSocket connection: writes unmasked frames, each whole. */
class WebSocketSession(private val output: OutputStream) {
    fun sendText(text: String?) {
        // A null text sends nothing.
        sendFrame(OP_TEXT, (text ?: return).toByteArray())
    }

    @Synchronized
    internal fun sendFrame(opcode: Int, data: ByteArray) {
        val n = data.size
        // The first byte sets FIN (0x80) with the opcode. A 300-byte payload takes the 126 form:
        // 0x7E, then 0x01 0x2C. The mask bit stays clear, as server frames go unmasked.
        val head = when {
            n < 126 -> byteArrayOf((0x80 or opcode).toByte(), n.toByte())
            n < 65536 -> byteArrayOf((0x80 or opcode).toByte(), 126, (n shr 8).toByte(), n.toByte())
            else -> byteArrayOf((0x80 or opcode).toByte(), 127, 0, 0, 0, 0, (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
        }
        output.write(head + data)
        output.flush()
    }

    companion object {
        const val OP_TEXT = 1
        const val OP_CLOSE = 8
        const val OP_PING = 9
        const val OP_PONG = 10
    }
}

/** Upgrades an HTTP request to a WebSocket (RFC 6455) and serves its frames until close. */
class WebSocketHandler(private val listener: WebSocketListener) {
    fun handleRequest(socket: LocalSocket, request: HttpRequest, response: HttpResponse) {
        val key = request.getHeader("Sec-WebSocket-Key")
        if (!"websocket".equals(request.getHeader("Upgrade"), ignoreCase = true) || key == null) {
            response.code = 501
            response.reasonPhrase = "Not implemented"
            return
        }
        // The accept value follows RFC 6455: SHA-1 of the trimmed key plus the fixed GUID,
        // Base64-encoded below.
        val accept = MessageDigest.getInstance("SHA-1").digest((key.trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
        response.code = 101
        response.reasonPhrase = "Switching Protocols"
        response.addHeader("Upgrade", "websocket")
        response.addHeader("Connection", "Upgrade")
        response.addHeader("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(accept))
        val session = WebSocketSession(socket.outputStream)
        // Open before the 101 goes out: the client may send at once
        listener.onOpen(session)
        DevToolsService.writeResponseMessage(response, HttpMessageWriter(socket.outputStream))

        val input = DataInputStream(socket.inputStream)
        // 1006 stays if the stream ends before any close frame arrives.
        var code = 1006
        var reason: String? = null
        try {
            while (true) {
                // Only the opcode nibble is kept and FIN is ignored, so continuation frames
                // (opcode 0) match no branch and are skipped.
                val opcode = input.readUnsignedByte() and 0x0f
                val b1 = input.readUnsignedByte()
                val n = when (val len = b1 and 0x7f) {
                    126 -> input.readUnsignedShort()
                    127 -> input.readLong().toInt()
                    else -> len
                }
                // Client frames carry the 0x80 mask bit; their four key bytes come before the
                // payload and are XORed cyclically into it below.
                val mask = ByteArray(if (b1 and 0x80 != 0) 4 else 0).also { input.readFully(it) }
                val data = ByteArray(n).also { input.readFully(it) }
                if (mask.isNotEmpty()) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (opcode) {
                    WebSocketSession.OP_TEXT -> listener.onMessage(session, String(data))
                    WebSocketSession.OP_PING -> session.sendFrame(WebSocketSession.OP_PONG, data)
                    WebSocketSession.OP_CLOSE -> {
                        session.sendFrame(WebSocketSession.OP_CLOSE, data)
                        // The status is big-endian, so bytes 0x03 0xE8 give 1000. With fewer than
                        // two bytes the code stays 1006 and the reason is empty.
                        if (n >= 2) code = (data[0].toInt() and 0xff shl 8) or (data[1].toInt() and 0xff)
                        reason = if (n > 2) String(data, 2, n - 2) else ""
                        break
                    }
                }
            }
        } catch (e: EOFException) {
        }
        listener.onClose(session, code, reason)
        socket.close()
    }
}
