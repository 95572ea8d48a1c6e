/*
 * Robolectric tests that drive the devtools service end to end over its local socket. Each test
 * turns the command on, builds a service with Page listeners, and then talks to it through Client,
 * which speaks just enough HTTP and WebSocket framing for discovery, activation and debugger
 * sessions. Page queues whatever the service delivers so tests can poll it in order. Listeners are
 * read through DevToolsService's companion, so tearDown releases the service after every test.
 * Activation, close and the command switches also persist values in MMKV stores that the tests
 * read back.
 */
package com.tencent.mm.plugin.devtools

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Looper
import app.util.thread.scheduler.StorageCenter
import com.tencent.mm.sdk.platformtools.MultiProcessMMKV
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DevToolsServiceTest {

    /**
     * Records the open event as the marker "open" and each dispatched payload unchanged, in
     * arrival order.
     */
    private class Page(override val name: String) : DevToolsListener {
        val received = LinkedBlockingQueue<String>()
        override val description = "the $name page"
        override fun onOpen() {
            received.add("open")
        }
        override fun dispatch(payload: String) {
            received.add(payload)
        }
    }

    /** A debugger client on the service's socket, reached by its name as adb does. */
    private class Client : Closeable {
        /**
         * Connects as soon as a Client is built, so the service must already be listening under
         * this name or construction fails.
         */
        val socket = LocalSocket().apply {
            connect(LocalSocketAddress("${StorageCenter.getApplicationContext().packageName}_devtools_remote"))
        }
        val input = DataInputStream(socket.inputStream)
        var headers = mapOf<String, String>()

        /**
         * Reads bytes up to '\n' and drops a trailing '\r'. It returns null when nothing was read,
         * at end of stream or on a bare '\n'. A CRLF blank line gives "" instead, which ends the
         * header loop in get.
         */
        fun line(): String? = generateSequence { input.read().takeIf { it >= 0 } }
            .takeWhile { it != '\n'.code }.map { it.toChar() }.joinToString("").ifEmpty { null }?.trimEnd('\r')

        /** Sends a request and returns "code body". */
        fun get(path: String, vararg extra: String): String {
            // Each extra string becomes one header line, and the final blank line ends the
            // request.
            socket.outputStream.write((listOf("GET $path HTTP/1.1", *extra).joinToString("\r\n") + "\r\n\r\n").toByteArray())
            // Takes the second space-separated word, e.g. "101" from "HTTP/1.1 101 Switching
            // Protocols". It throws if the service closed the connection without answering.
            val status = line()!!.split(" ")[1]
            // Kept in a field so that callers such as openSession can check headers after the
            // call. Each header is split at its first ": ".
            headers = generateSequence { line() }.takeWhile { it.isNotEmpty() }.associate { it.substringBefore(": ") to it.substringAfter(": ") }
            // With no Content-Length the body is empty, so a 101 upgrade yields "101 " with a
            // trailing space.
            val body = ByteArray(headers["Content-Length"]?.toInt() ?: 0).also { input.readFully(it) }
            return "$status ${String(body)}"
        }

        /**
         * Writes one client frame with the FIN bit set. Opcode 1 is text, 8 is close and 9 is
         * ping.
         */
        fun send(text: String, opcode: Int = 1) {
            val data = text.toByteArray()
            val n = data.size
            // The mask bit 0x80 is ORed into the length byte: 0xfe is 0x80|126 and 0xff is
            // 0x80|127. A 300-byte payload encodes as fe 01 2c. From 65536 bytes the 64-bit form
            // is used, with its high four bytes zero.
            val length = when {
                n < 126 -> byteArrayOf((0x80 or n).toByte())
                n < 65536 -> byteArrayOf(0xfe.toByte(), (n shr 8).toByte(), n.toByte())
                else -> byteArrayOf(0xff.toByte(), 0, 0, 0, 0, (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
            }
            // Client frames must be masked. Payload byte i is XORed with mask[i % 4], and the key
            // follows the length.
            val mask = byteArrayOf(1, 2, 3, 4)
            socket.outputStream.write(byteArrayOf((0x80 or opcode).toByte()) + length + mask +
                ByteArray(n) { (data[it].toInt() xor mask[it % 4].toInt()).toByte() })
        }

        /** The next frame as "opcode:text". */
        fun receive(): String {
            // Server frames are unmasked. Only the low four opcode bits are kept, and the FIN bit
            // is not checked.
            val opcode = input.readUnsignedByte() and 0x0f
            // A 70000-byte frame arrives as 127 followed by an 8-byte length. That length is cut
            // to Int, which is enough for these tests.
            val n = when (val len = input.readUnsignedByte()) {
                126 -> input.readUnsignedShort()
                127 -> input.readLong().toInt()
                else -> len
            }
            return "$opcode:" + String(ByteArray(n).also { input.readFully(it) })
        }

        override fun close() = socket.close()
    }

    /**
     * JUnit builds a new test instance per method, so each test starts with empty page queues.
     */
    private val index = Page("index")
    private val detail = Page("detail")

    @Before
    fun setUp() {
        // Client reads the package name from StorageCenter, so the application must be set before
        // any connection.
        StorageCenter.application = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() {
        // Releasing clears state held in the companion, so the next test sees only its own
        // listeners.
        DevToolsService.release()
    }

    /**
     * The command is switched on first, because while it is off addListener only logs and
     * registers nothing.
     */
    private fun start(vararg pages: Page): DevToolsService {
        DevToolsProcessorCommand.on()
        return DevToolsService().apply { pages.forEach { addListener(it) } }
    }

    /**
     * Drops the status code before the first space, parses the JSON array and keeps each entry's
     * title.
     */
    private fun titles(json: String) = JSONArray(json.substringAfter(' ')).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") } }

    private fun openSession(client: Client, page: String) {
        // An upgrade request for the page. A 101 answer with an empty body means the session is
        // open.
        assertEquals("101 ", client.get("/page/$page", "Upgrade: websocket", "Connection: Upgrade",
            "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==", "Sec-WebSocket-Version: 13"))
        // The accept value is derived from the request's key as the WebSocket handshake requires.
        assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", client.headers["Sec-WebSocket-Accept"])
    }

    @Test
    fun commandsAreOffByDefaultAndSaved() {
        // With the command off by default, registration is refused with a log line.
        DevToolsService().addListener(index)
        assertTrue(ShadowLog.getLogs().any { it.msg == "devtools: off, cmd '//devtools on' to turn on" })
        assertTrue(DevToolsService.listeners.isEmpty())

        DevToolsProcessorCommand.on()
        DevToolsProcessorCommand.debugger(false)
        // on() is persisted: the store's "off" flag reads false even though the default passed
        // here is true.
        assertFalse(MultiProcessMMKV.getMMKV("_devtools_processor_command").getBoolean("off", true))
        assertFalse(DevToolsProcessorCommand.debugger)
        DevToolsService().addListener(index)
        // Once on, a newly registered listener appears in /json.
        Client().use { assertEquals(listOf("index"), titles(it.get("/json"))) }

        DevToolsProcessorCommand.off()
        // Both switches change the static property and the store together.
        DevToolsProcessorCommand.debugger(true)
        assertTrue(DevToolsProcessorCommand.off)
        assertTrue(MultiProcessMMKV.getMMKV("_devtools_processor_command").getBoolean("debugger", false))
    }

    @Test
    fun pagesAreListedUntilRemoved() {
        val service = start(index, detail)
        Client().use { client ->
            val pages = JSONArray(client.get("/json").substringAfter(' '))
            assertEquals(2, pages.length())
            // The order of /json entries is not assumed, so the page is found by its title.
            val page = (0 until 2).map { pages.getJSONObject(it) }.first { it.getString("title") == "index" }
            assertEquals("page", page.getString("type"))
            assertEquals("/page/index", page.getString("id"))
            assertEquals("the index page", page.getString("description"))
            assertEquals("ws:///page/index", page.getString("webSocketDebuggerUrl"))

            // Removal shows in the very next /json answer on the same connection.
            service.removeListener(index)
            assertEquals(listOf("detail"), titles(client.get("/json")))
        }
    }

    @Test
    fun discoveryAnswersVersionAndRefusesTheRest() {
        start(index)
        Client().use { client ->
            val version = client.get("/json/version")
            assertTrue(version.startsWith("200 "))
            assertEquals("application/json", client.headers["Content-Type"])
            assertEquals("1.1", JSONObject(version.substringAfter(' ')).getString("Protocol-Version"))
            // An unknown path gets 501 with the path echoed in the body.
            assertEquals("501 No support for /nothing\n", client.get("/nothing"))
            // A page asked for without a WebSocket upgrade
            assertEquals("501 ", client.get("/page/index"))
        }
        Client().use { client ->
            client.socket.outputStream.write("BAD\r\n".toByteArray())
            assertEquals(-1, client.input.read())
        }
        // One bad client does not stop the server, and a new connection is still served.
        Client().use { assertTrue(it.get("/json/version").startsWith("200 ")) }
    }

    @Test
    fun activateOpensThePageAndCloseRemovesIt() {
        start(index, detail)
        // Activation state lives in this store under "activatedPage".
        val store = MultiProcessMMKV.getMMKV("devtools_toBeInspected_page")
        Client().use { client ->
            assertEquals("200 ", client.get("/json/activate/index"))
            assertEquals("index", store.getString("activatedPage", ""))
            // The page's open event arrives only after the main looper has run.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("open", index.received.poll())

            // Closing a page that is not the activated one only logs and keeps the stored name.
            assertEquals("200 ", client.get("/json/close/detail"))
            assertTrue(ShadowLog.getLogs().any { it.msg == "This page is not activated" })
            assertEquals("index", store.getString("activatedPage", ""))

            // Closing the activated page clears the stored name. Once the main looper runs, the
            // page is also gone from /json.
            assertEquals("200 ", client.get("/json/close/index"))
            assertEquals("", store.getString("activatedPage", ""))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("detail"), titles(client.get("/json")))
        }
    }

    @Test
    fun sessionRoutesMessagesUntilRelease() {
        val service = start(index)
        val source = "var a = 1;\n".repeat(20)
        service.addSourceFiles("app://index.js", ByteArrayInputStream(source.toByteArray()))
        Client().use { client ->
            openSession(client, "index")
            assertEquals("open", index.received.poll())
            client.send("""{"id":1,"method":"Page.getResourceContent","params":{"url":"app://index.js"}}""")
            // Page.getResourceContent is answered from the registered sources, not by the page or
            // the engine.
            assertEquals(source, JSONObject(client.receive().substringAfter(':')).getJSONObject("result").getString("content"))

            // 300 characters force the 16-bit length form. A DOM method is handed to the page
            // unchanged.
            val dom = """{"id":2,"method":"DOM.setAttributeValue","params":{"value":"${"d".repeat(300)}"}}"""
            client.send(dom)
            // 70000 characters force the 64-bit form. The DOM call sends nothing back, so the
            // first frame received is the engine's empty result for id 7.
            client.send("""{"id":7,"method":"Runtime.evaluate","params":{"expression":"${"e".repeat(70000)}"}}""")
            assertEquals("""1:{"id":7,"result":{}}""", client.receive())
            assertEquals(dom, index.received.poll())

            val long = "f".repeat(70000)
            // Text pushed from the app side comes back as one text frame, also in the 64-bit
            // length form.
            service.sendToDevtools(long)
            assertEquals("1:$long", client.receive())
            // A ping is answered with a pong (opcode 10) carrying the same payload.
            client.send("p", opcode = 9)
            assertEquals("10:p", client.receive())
            // An empty close frame is echoed back as a close frame.
            client.send("", opcode = 8)
            assertEquals("8:", client.receive())
        }

        DevToolsService.release()
        // After release a new service can listen under the same name and lists only its own page.
        start(detail)
        Client().use { assertEquals(listOf("detail"), titles(it.get("/json"))) }
    }

    @Test
    fun startJsRuntimeReleasesTheEngineUnlessItWaitsForTheDebugger() {
        val service = start(index)
        Client().use { client ->
            openSession(client, "index")
            // The first startJsRuntime puts no frame ahead of "mark", and sendToDevtools serves as
            // that marker.
            service.startJsRuntime()
            service.sendToDevtools("mark")
            assertEquals("1:mark", client.receive())

            // With the debugger flag cleared, startJsRuntime leads to an id-1 request whose engine
            // answer reaches the client.
            DevToolsProcessorCommand.debugger(false)
            service.startJsRuntime()
            assertEquals("""1:{"id":1,"result":{}}""", client.receive())
        }
    }

    @Test
    fun dealerAnswersPagesItselfAndRoutesTheRest() {
        val dealer = DevToolsSourcesDealer()
        dealer.addSourceFile("app://a.js", ByteArrayInputStream("a".toByteArray()))
        // Page methods are answered by the dealer itself. The reply keeps the request id and lists
        // each registered source URL in the frame tree.
        assertEquals(DevToolsSourcesDealer.DealResult.DEAL_CLIENT, dealer.deal("""{"id":3,"method":"Page.getResourceTree"}"""))
        val answer = JSONObject(dealer.getClientResponse())
        assertEquals(3, answer.getInt("id"))
        assertEquals("app://a.js", answer.getJSONObject("result").getJSONObject("frameTree").getJSONArray("resources").getJSONObject(0).getString("url"))
        // CSS goes to the front page, and Debugger goes to the engine.
        assertEquals(DevToolsSourcesDealer.DealResult.DEAL_FRONT, dealer.deal("""{"id":4,"method":"CSS.enable"}"""))
        assertEquals(DevToolsSourcesDealer.DealResult.DEAL_ENGINE, dealer.deal("""{"id":5,"method":"Debugger.enable"}"""))
    }
}
