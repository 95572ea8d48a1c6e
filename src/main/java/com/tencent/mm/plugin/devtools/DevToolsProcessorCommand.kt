/*
 * Keeps devtools switches in a multi-process MMKV store so every process reads the same flags.
 * off() and on() write the "off" flag with commit, and the off property defaults to true when the
 * flag was never written, so devtools stay disabled until on() runs. The debugger flag also reads
 * as true until set. Each setter reports its change through showToast.
 */
package com.tencent.mm.plugin.devtools

import android.widget.Toast
import app.util.thread.scheduler.StorageCenter
import com.tencent.mm.sdk.platformtools.Log
import com.tencent.mm.sdk.platformtools.MultiProcessMMKV
import com.tencent.mm.sdk.platformtools.WeChatEnvironment

class DevToolsProcessorCommand {
    companion object {
        private const val TAG = "MicroMsg.DevTools.DevToolsProcessorCommand"

        /**
         * Getter calls getMMKV on every access instead of holding one instance.
         */
        private val kvCommand: MultiProcessMMKV
            get() = MultiProcessMMKV.getMMKV("_devtools_processor_command")

        /**
         * Returns ss[index] only when index is below the array size, else fallback; with two
         * elements, index 1 gives ss[1] and index 2 gives fallback.
         */
        private fun safeGet(ss: Array<String>, index: Int, fallback: String = ""): String {
            return if (ss.size > index) ss[index] else fallback
        }

        private fun toast(content: String) {
            showToast(content)
        }

        private fun showToast(content: String) {
            // The toast only shows at the lowest log level with a debugger attached; the log line is always written
            if (Log.getLogLevel() == 0 && WeChatEnvironment.hasDebugger()) {
                StorageCenter.post {
                    Toast.makeText(StorageCenter.getApplicationContext(), content, Toast.LENGTH_SHORT).show()
                }
            }
            Log.i(TAG, content)
        }

        private const val COMMAND_OFF = "off"
        private const val COMMAND_ON = "on"
        private const val COMMAND_DEBUGGER = "debugger"

        fun off() {
            kvCommand.putBoolean(COMMAND_OFF, true).commit()
            toast("devtools cmd: set off")
        }
        fun on() {
            kvCommand.putBoolean(COMMAND_OFF, false).commit()
            toast("devtools cmd: set on")
        }
        val off get() = kvCommand.getBoolean(COMMAND_OFF, true)

        internal val debugger get() = kvCommand.getBoolean(COMMAND_DEBUGGER, true)
        fun debugger(ret: Boolean) {
            kvCommand.putBoolean(COMMAND_DEBUGGER, ret)
            toast("devtools cmd: set debugger $ret")
        }
    }
}
