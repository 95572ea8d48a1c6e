/*
 * Routes each debugger message by its method. The two Page resource requests are answered here
 * from the stored sources and kept for getClientResponse. DOM., CSS. and Overlay. messages return
 * DEAL_FRONT, and everything else returns DEAL_ENGINE. Sources are held by URL in a concurrent
 * map, read whole when added.
 */
package com.tencent.mm.plugin.devtools

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the pages' source texts and tells where a client message goes. */
class DevToolsSourcesDealer {
    enum class DealResult { DEAL_CLIENT, DEAL_FRONT, DEAL_ENGINE }

    private val sources = ConcurrentHashMap<String, String>()
    private var clientResponse = ""

    fun addSourceFile(url: String, data: InputStream) {
        // A second file with the same URL replaces the first; use closes the stream.
        sources[url] = data.bufferedReader().use { it.readText() }
    }

    /** The answer to the last message dealt with as DEAL_CLIENT. */
    fun getClientResponse(): String = clientResponse

    fun deal(payload: String): DealResult {
        val message = JSONObject(payload)
        val method = message.optString("method")
        val url = message.optJSONObject("params")?.optString("url")
        val result = when {
            method == "Page.getResourceTree" -> JSONObject().put("frameTree", JSONObject()
                .put("frame", JSONObject().put("id", "0").put("loaderId", "0").put("url", "").put("securityOrigin", "").put("mimeType", "text/html"))
                .put("resources", JSONArray(sources.keys.map { JSONObject().put("url", it).put("type", "Script").put("mimeType", "text/javascript") })))
            // An unknown URL falls through to DEAL_ENGINE.
            method == "Page.getResourceContent" && sources.containsKey(url) ->
                JSONObject().put("content", sources[url]).put("base64Encoded", false)
            method.startsWith("DOM.") || method.startsWith("CSS.") || method.startsWith("Overlay.") -> return DealResult.DEAL_FRONT
            else -> return DealResult.DEAL_ENGINE
        }
        // The reply echoes the request's id, and only the latest reply is kept.
        clientResponse = JSONObject().put("id", message.opt("id")).put("result", result).toString()
        return DealResult.DEAL_CLIENT
    }
}
