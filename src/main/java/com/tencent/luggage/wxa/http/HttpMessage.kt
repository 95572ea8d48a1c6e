package com.tencent.luggage.wxa.http

import android.net.Uri
import java.io.InputStream
import java.io.OutputStream

/** The headers of an HTTP message, names and values kept side by side. */
open class HttpMessage {
    /**
     * headerNames and headerValues always grow together, so index i of one matches index i of the
     * other. Repeated names are kept in order.
     */
    val headerNames = ArrayList<String>()
    val headerValues = ArrayList<String>()

    open fun reset() {
        headerNames.clear()
        headerValues.clear()
    }

    /**
     * The name match ignores case. With a repeated name the first value wins, and an absent name
     * gives null.
     */
    fun getHeader(name: String): String? =
        headerNames.indexOfFirst { it.equals(name, ignoreCase = true) }.takeIf { it >= 0 }?.let { headerValues[it] }

    fun addHeader(name: String, value: String) {
        headerNames.add(name)
        headerValues.add(value)
    }
}

class HttpRequest : HttpMessage() {
    var method = ""
    var uri: Uri = Uri.EMPTY
    var protocol = ""
}

/** A fresh response is 200 OK with no body. */
class HttpResponse : HttpMessage() {
    var code = 200
    var reasonPhrase = "OK"
    var body: HttpBody? = null

    /** Adds the body's Content-Type and Content-Length. */
    fun prepare() {
        body?.let { addHeader("Content-Type", it.contentType) }
        // Content-Length is always added, 0 with no body. Calling prepare twice adds both headers
        // again.
        addHeader("Content-Length", (body?.data?.size ?: 0).toString())
    }
}

class HttpBody(val contentType: String, val data: ByteArray) {
    companion object {
        fun create(text: String, contentType: String) = HttpBody(contentType, text.toByteArray())
    }

    fun writeTo(stream: OutputStream) {
        stream.write(data)
        stream.flush()
    }
}

/** Reads CRLF lines byte by byte, so that what follows the headers stays in the stream. */
class HttpMessageReader(private val input: InputStream) {
    /** One line without its CRLF; null at the end of the stream. */
    fun readLine(): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            // At the end of the stream a partial line is still returned. Null comes back only when
            // no byte was read.
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.removeSuffix("\r").toString()
            // Each byte becomes one char, so only single-byte text reads back as written.
            line.append(b.toChar())
        }
    }
}

class HttpMessageWriter(private val output: OutputStream) {
    fun writeLine(text: String = "") {
        // The CRLF is appended here; an empty text writes the blank line that ends the headers.
        output.write("$text\r\n".toByteArray())
    }

    fun flush() {
        output.flush()
    }
}
