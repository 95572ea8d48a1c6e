package com.tencent.mm.plugin.devtools

/**
 * Carries debugger traffic both ways, one message string at a time.
 */
interface DevToolsInspector {
    /** A message from the debugger client. */
    fun onMessage(payload: String)
    /** A message from the JS engine to the client. */
    fun sendMessage(channelId: Long, payload: String)
}
