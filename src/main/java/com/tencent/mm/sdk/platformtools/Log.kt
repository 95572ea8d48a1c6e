package com.tencent.mm.sdk.platformtools

/** The app's log: every line goes to android.util.Log. */
object Log {
    /** The lowest level (0, verbose) is written: nothing is filtered. */
    fun getLogLevel(): Int = 0

    /**
     * Each call maps straight to android.util.Log at the same level.
     */
    fun v(tag: String, msg: String) {
        android.util.Log.v(tag, msg)
    }

    fun i(tag: String, msg: String) {
        android.util.Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
    }
}
