package com.tencent.mm.plugin.devtools

/** One inspectable page, handed in by the app. */
interface DevToolsListener {
    val name: String
    val description: String
    /**
     * Called through StorageCenter.activateAction when the page is opened.
     */
    fun onOpen()
    /** A message of the page's own domains (DOM., CSS., Overlay.). */
    fun dispatch(payload: String)
}
