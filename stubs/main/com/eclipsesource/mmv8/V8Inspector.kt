// Stand-in for the JS engine's inspector (V8Inspector of the engine's Java binding), which is not
// built here. It runs no JS: a request that has an id is answered {"id":<id>,"result":{}} through
// the server's sendData on the request's channel.
package com.eclipsesource.mmv8

import org.json.JSONObject

object V8Inspector {
    interface JsInspectorChannelServer {
        fun notify(msg: Long, param: Long, param1: String): Int
        fun sendData(channelId: Long, payload: String): Int
    }

    @Volatile
    private var server: JsInspectorChannelServer? = null

    fun setServer(server: JsInspectorChannelServer) {
        this.server = server
    }

    fun onReceiveData(channelId: Long, payload: String) {
        val request = JSONObject(payload)
        if (request.has("id")) {
            server?.sendData(channelId, JSONObject().put("id", request.get("id")).put("result", JSONObject()).toString())
        }
    }
}
