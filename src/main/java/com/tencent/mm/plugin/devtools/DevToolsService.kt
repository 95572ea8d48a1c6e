/*
 * Serves the Chrome DevTools remote-debugging protocol over an Android local socket named after
 * the app package plus "_devtools_remote". start() runs an accept loop on a StorageCenter worker
 * and gives each connection its own worker, which reads requests one after another and passes each
 * to handleRequest. The /json endpoints list registered listeners keyed by "/page/<name>";
 * requesting such a path makes that listener current and upgrades the connection to a WebSocket.
 * Socket messages go to inspector, which routes them to the sources dealer, the current listener
 * or V8Inspector, and V8 output returns through the server set in init onto currentSocket. All of
 * this state lives in the companion, so every instance shares one server and one active session.
 */
package com.tencent.mm.plugin.devtools

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.Uri

import app.util.thread.scheduler.StorageCenter
import com.eclipsesource.mmv8.V8Inspector
import com.tencent.luggage.wxa.http.HttpBody
import com.tencent.luggage.wxa.http.HttpMessage
import com.tencent.luggage.wxa.http.HttpMessageReader
import com.tencent.luggage.wxa.http.HttpMessageWriter
import com.tencent.luggage.wxa.http.HttpRequest
import com.tencent.luggage.wxa.http.HttpResponse
import com.tencent.luggage.wxa.http.WebSocketHandler
import com.tencent.luggage.wxa.http.WebSocketListener
import com.tencent.luggage.wxa.http.WebSocketSession
import com.tencent.mm.sdk.platformtools.Log
import com.tencent.mm.sdk.platformtools.MultiProcessMMKV

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DevToolsService : IDevToolsService {
    companion object {
        private const val TAG = "MicroMsg.DevTools.DevToolsService"

        /**
         * Built on first use; reported as "WebKit-Version" in the /json/version body.
         */
        internal val WEBKIT_VERSION : String by lazy {
            createWebkitVersion()
        }
        /**
         * Keyed by getPath, e.g. "/page/index"; connection workers iterate and look it up in
         * handleRequest while addListener and removeListener change it.
         */
        internal val listeners = ConcurrentHashMap<String, DevToolsListener>()
        /**
         * Listener of the page last opened over a WebSocket; messages the sources dealer marks
         * DEAL_FRONT are dispatched to it.
         */
        var currentListener : DevToolsListener? = null
        /**
         * The single session that outbound inspector and sendToDevtools messages use; it is nulled
         * on close, when another page is opened, and when its listener is removed.
         */
        var currentSocket: WebSocketSession? = null
        /**
         * The socket is bound on first access, which start() triggers; later accesses reuse the
         * same server.
         */
        private val serverSocketLazy by lazy {
            createServerSocket()
        }
        internal val serverSocket get() = serverSocketLazy
        private val jsonVersionLazy by lazy {
            createJsonVersion()
        }
        private val jsonVersion: String
            get() = jsonVersionLazy
        /**
         * Guards start() against a second accept loop and ends that loop, but the loop checks it
         * only after accept() returns, so stop() takes effect at the next connection.
         */
        var isStarted = false

        /**
         * Runs when the companion is first initialized and registers the channel V8Inspector calls
         * with its output; sendData hands each payload to the current inspector, which writes it
         * to currentSocket, and nothing is sent while inspector is null.
         */
        init {
            V8Inspector.setServer(object : V8Inspector.JsInspectorChannelServer {
                override fun notify(msg: Long, param: Long, param1: String): Int {
                    Log.i(TAG, "notify msg:$msg, param:$param, param1:$param1")
                    return 0
                }

                override fun sendData(channelId: Long, payload: String): Int {
                    inspector?.apply {
                        sendMessage(channelId, payload)
                        Log.v(TAG, "channelId:$channelId, payload:$payload")
                    }
                    return 0
                }
            })
        }

        /**
         * onOpen makes the new session current; onClose clears currentSocket only if the closing
         * session is still current, so an older session closing cannot drop a newer one.
         */
        private var websocketHandler = WebSocketHandler(object: WebSocketListener() {
            override fun onClose(session: WebSocketSession?, code: Int, reason: String?) {
                if (session == currentSocket) {
                    currentSocket = null
                }
            }

            override fun onMessage(session: WebSocketSession?, message: String) {
                inspector?.onMessage(message)
            }

            override fun onOpen(session: WebSocketSession?) {
                currentSocket = session
                super.onOpen(session)
            }
        })

        private val devtoolsSourcesDealer = DevToolsSourcesDealer()
        /**
         * Default routing for inbound socket messages; setInspector can replace it.
         */
        private var inspector: DevToolsInspector? = object: DevToolsInspector {
            override fun onMessage(payload: String) {
                // The sources dealer gets the first chance to handle the message
                val result: DevToolsSourcesDealer.DealResult = devtoolsSourcesDealer.deal(payload)
                if (result == DevToolsSourcesDealer.DealResult.DEAL_CLIENT) {
                    currentSocket?.sendText(devtoolsSourcesDealer.getClientResponse())
                } else if (result == DevToolsSourcesDealer.DealResult.DEAL_FRONT) {
                    currentListener?.dispatch(payload)
                } else {
                    // The channel id passed to V8 is this inspector object's hash code.
                    V8Inspector.onReceiveData(hashCode().toLong(), payload)
                }
            }

            override fun sendMessage(channelId: Long, payload: String) {
                currentSocket?.sendText(payload)
            }
        }

        private fun getNotImplemented(response: HttpResponse): String {
            TODO()
        }

        private fun getInternalServerError(response: HttpResponse): String {
            TODO()
        }

        private fun getJson(response: HttpResponse): String {
            TODO()
        }

        /**
         * Fills response according to the URI, turns JSON and IO errors into a 500, then writes
         * the whole response on the same connection.
         */
        fun handleRequest(socket: LocalSocket, writer: HttpMessageWriter, output: OutputStream, request: HttpRequest, response: HttpResponse) {
            val uri = request.uri.toString()
            Log.v(TAG, "handleRequest:$uri")
            try {
                when (uri) {
                    "/json/version" -> {
                        setJson(response, jsonVersion)
                    }
                    "/json" -> {
                        // One entry per registered listener from getJson, in the map's iteration
                        // order; with no listeners the body is "[]".
                        val array = JSONArray()
                        for (listener in listeners.values) {
                            array.put(DevToolsService.getJson(listener))
                        }
                        val s = array.toString()
                        Log.v(TAG, "list:\n$s")
                        setJson(response, s)
                    }
                    else -> {
                        // For "/json/activate/index" the last path segment "index" is stored as
                        // activatedPage, which addListener checks, and the activate action is
                        // posted; the response keeps whatever status it was created with.
                        if(uri.startsWith("/json/activate")) {
                            val path = uri.split("/")
                            val targetPage = path[path.size -1]
                            MultiProcessMMKV.getMMKV("devtools_toBeInspected_page").encode("activatedPage",targetPage)
                            Log.i(TAG, "page to be inspected /page/$targetPage")
                            StorageCenter.post {
                                StorageCenter.activateAction(targetPage)
                            }
                        } else if (uri.startsWith("/json/close")) {
                            val path = uri.split("/")
                            val targetPage = path[path.size - 1]
                            val resp =
                                if (MultiProcessMMKV.getMMKV("devtools_toBeInspected_page").getString("activatedPage", "") == targetPage) {
                                    MultiProcessMMKV.getMMKV("devtools_toBeInspected_page").encode("activatedPage","")
                                    StorageCenter.post {
                                        StorageCenter.closeAction(targetPage)
                                    }
                                    "page closed /page/$targetPage"
                                } else {
                                    "This page is not activated"
                                }
                            Log.i(TAG,resp)
                        } else if (listeners.containsKey(uri)) {
                            val listener = DevToolsService.listeners[uri]
                            if (listener != null) {
                                Log.i(TAG, "handleActivate")
                                // Opening a different page drops the previous session so output
                                // stops going to the old socket before the new listener becomes
                                // current.
                                if (DevToolsService.currentListener != null && listener != DevToolsService.currentListener) {
                                    currentSocket = null
                                    Log.w(TAG,"last conn:$uri has been closed cause by new one created")
                                }
                                listener.onOpen()
                                currentListener = listener
                                Log.i(TAG, "conn:$uri is opened")
                                websocketHandler.handleRequest(socket, request, response)
                            } else {
                                throw NullPointerException()
                            }
                        } else {
                            // Any other URI, including "/page/<name>" for an unregistered name,
                            // gets a 501 with the URI in the body.
                            setNotImplemented(response, "No support for $uri\n")
                        }
                    }
                }
            } catch (e: JSONException) {
                setInternalServerError(response, e.toString())
            } catch (e: IOException) {
                setInternalServerError(response, e.toString())
            }
            // Write failures are only printed; the caller's loop ends once the next read fails.
            try {
                writeFullResponse(response, writer, output)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        private fun stop() {
            isStarted = false
        }

        /**
         * Returns at once when already started, so addListener can call it for every listener.
         */
        private fun start() {
            if (isStarted) return
            isStarted = true

            val server = serverSocket
            StorageCenter.execute {
                while (isStarted) {
                    val socket = server.accept()
                    // Each connection on a thread of its own: a WebSocket session blocks
                    StorageCenter.execute {
                        val request = HttpRequest()
                        val reader = HttpMessageReader(socket.inputStream)
                        val writer = HttpMessageWriter(socket.outputStream)
                        try {
                            // The same HttpRequest object is reset and refilled for each request;
                            // an IOException from a failed read or a malformed line ends the loop
                            // and the finally block closes the socket.
                            while (true) {
                                handleRequest(socket, writer, socket.outputStream, readRequestMessage(request, reader), HttpResponse())
                            }
                        } catch (e: IOException) {
                            Log.i(TAG, "connection closed: $e")
                        } finally {
                            socket.close()
                        }
                    }
                }
            }
        }

        private fun createWebkitVersion() = "537.36"

        /**
         * The String constructor of LocalServerSocket binds in the Linux abstract namespace, so no
         * file is created.
         */
        private fun createServerSocket() = LocalServerSocket("${StorageCenter.getApplicationContext().packageName}_devtools_remote")

        /**
         * The body holds "Browser" set to the package name, "Protocol-Version" set to "1.1", and
         * WEBKIT_VERSION.
         */
        private fun createJsonVersion() = JSONObject().apply {
            put("Browser", StorageCenter.getApplicationContext().packageName)
            put("Protocol-Version", "1.1")
            put("WebKit-Version", WEBKIT_VERSION)
        }.toString()

        /**
         * Clears all shared state; listeners must be added again, and start() can run again after
         * isStarted is reset.
         */
        fun release() {
            stop()
            currentListener = null
            currentSocket = null
            listeners.clear()
        }

        private fun getJson(listener: DevToolsListener): JSONObject {
            return JSONObject().apply {
                put("type", "page")
                put("title", listener.name)
                put("id", getPath(listener))
                put("description", listener.description)
                put("webSocketDebuggerUrl", "ws://"+ getPath(listener))
            }
        }

        private fun setNotImplemented(response: HttpResponse, s: String) {
            response.code = 501
            response.reasonPhrase = "Not implemented"
            response.body = HttpBody.create(s, "text/plain")
        }

        private fun setInternalServerError(response: HttpResponse, s: String) {
            response.code = 500
            response.reasonPhrase = "Internal server error"
            response.body = HttpBody.create(s, "text/plain")
        }

        private fun setJson(response: HttpResponse, s: String) {
            response.code = 200
            response.reasonPhrase = "OK"
            response.body = HttpBody.create(s, "application/json")
        }

        /**
         * The request line is split on single spaces into at most three parts: "GET /json
         * HTTP/1.1" gives method GET, uri /json and protocol HTTP/1.1. A missing line or fewer
         * than three parts throws IOException, which ends the connection.
         */
        @Throws(IOException::class)
        internal fun readRequestMessage(request: HttpRequest, reader: HttpMessageReader): HttpRequest {
            request.reset()
            val line = reader.readLine()?:throw IOException("reader:$reader can not readLine")
            val parts = " ".toRegex().split(line, 3)
            if (parts.size != 3)
                throw IOException("Invalid request line: $line")
            request.method = parts[0]
            request.uri = Uri.parse(parts[1])
            request.protocol = parts[2]
            readHeaders(request, reader)
            return request
        }

        @Throws(IOException::class)
        private fun readHeaders(incoming: HttpMessage, reader: HttpMessageReader) {
            while (true) {
                val line = reader.readLine() ?: throw EOFException()
                if ("" == line) return
                val parts = ": ".toRegex().split(line, 2)
                if (parts.size != 2) throw IOException("Malformed header: $line")
                incoming.addHeader(parts[0], parts[1])
            }
        }

        private fun getPath(listener: DevToolsListener): String {
            return "/page/${listener.name}"
        }

        /**
         * Writes the status line, then headers in index order with names and values paired by
         * index, then the blank line, then flushes; the body is left to the caller.
         */
        @JvmStatic
        fun writeResponseMessage(response: HttpResponse, writer: HttpMessageWriter) {
            writer.writeLine("HTTP/1.1 ${response.code} ${response.reasonPhrase}")

            for (index in response.headerNames.indices) {
                writer.writeLine("${response.headerNames[index]}: ${response.headerValues[index]}")
            }

            writer.writeLine()
            writer.flush()
        }

        /**
         * prepare() runs before the headers are written, and the body goes straight to the raw
         * stream only after writeResponseMessage has flushed the writer, so header bytes come
         * first.
         */
        private fun writeFullResponse(response: HttpResponse, writer: HttpMessageWriter, stream: OutputStream) {
            response.prepare()
            writeResponseMessage(response, writer)
            response.body?.apply {
                writeTo(stream)
            }
        }
    }
    /**
     * Registration is skipped while the off flag is set, and it reads as set by default; a null
     * listener is ignored.
     */
    override fun addListener(listener: DevToolsListener?) {
        if (DevToolsProcessorCommand.off) {
            Log.w(TAG, "devtools: off, cmd '//devtools on' to turn on")
            return
        }
        if (listener == null) return
        val url = DevToolsService.getPath(listener)
        DevToolsService.listeners[url] = listener
        // Starts the shared server on the first registration; later calls return at once.
        DevToolsService.start()
        // A page already chosen through /json/activate is opened as soon as its listener
        // registers.
        if (MultiProcessMMKV.getMMKV("devtools_toBeInspected_page").getString("activatedPage","") == listener.name) {
            Log.i(TAG,"page/${listener.name} is in debugger!")
            listener.onOpen()
        }
        Log.i(TAG, "devtools:$url by usb adb. \n\tchrome://inspect")
    }

    /**
     * Drops the session only when the removed listener was current, so other pages keep their
     * socket.
     */
    override fun removeListener(listener: DevToolsListener) {
        val path = DevToolsService.getPath(listener)
        val removedListener = DevToolsService.listeners.remove(path)
        if (removedListener != null) {
            Log.i(TAG, "exit inspector:$path")
            if (DevToolsService.currentListener == removedListener) {
                currentSocket = null
            }
        }
        // Clears currentListener even when this listener was not in the map.
        if (DevToolsService.currentListener == listener) {
            DevToolsService.currentListener = null
        }
    }

    override fun startJsRuntime() {
        Log.i(TAG, "startJsRuntime")
        // Returns without sending anything while the debugger flag is true, its default; otherwise
        // V8 gets a Runtime.runIfWaitingForDebugger request on channel 123.
        if (DevToolsProcessorCommand.debugger) return
        V8Inspector.onReceiveData(123, "{\"id\":1,\"method\":\"Runtime.runIfWaitingForDebugger\",\"params\":{}}")
    }

    /**
     * The payload is dropped when no session is open.
     */
    override fun sendToDevtools(payload: String?) {
        currentSocket?.apply {
            sendText(payload)
        }
    }

    @Throws(IOException::class)
    fun addSourceFiles(url: String, data: InputStream) {
        // Stores the source under url in the dealer that inspector.onMessage consults first.
        devtoolsSourcesDealer.addSourceFile(url, data)
    }

    fun setInspector(ins: DevToolsInspector) {
        // Replaces routing for every instance, both for inbound socket messages and for V8 output
        // sent through sendData.
        DevToolsService.inspector = ins
    }
}
