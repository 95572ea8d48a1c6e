/*
 * Declares adding and removing page listeners, starting the JS runtime and sending payloads to
 * devtools.
 */
package com.tencent.mm.plugin.devtools

interface IDevToolsService {
    fun addListener(listener: DevToolsListener?)
    fun removeListener(listener: DevToolsListener)
    fun startJsRuntime()
    fun sendToDevtools(payload: String?)
}
