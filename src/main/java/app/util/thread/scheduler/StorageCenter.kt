package app.util.thread.scheduler

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.mm.plugin.devtools.DevToolsService
import kotlin.concurrent.thread

object StorageCenter {
    /** Handed in by the app at start. */
    lateinit var application: Application

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun getApplicationContext(): Context = application

    /** Runs [block] on the main thread. */
    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** Runs [block] on a background thread of its own. */
    fun execute(block: () -> Unit) {
        // Daemon thread, so a block still running never keeps the process from exiting.
        thread(isDaemon = true) { block() }
    }

    /** Opens [page] for the debugger when it is registered. */
    fun activateAction(page: String) {
        // Does nothing when no listener is registered under "/page/<page>".
        DevToolsService.listeners["/page/$page"]?.onOpen()
    }

    /** Removes [page]'s listener from the service. */
    fun closeAction(page: String) {
        // Does nothing when no listener is registered under that key.
        DevToolsService.listeners["/page/$page"]?.let { DevToolsService().removeListener(it) }
    }
}
