package com.tencent.mm.sdk.platformtools

import android.os.Debug

/**
 * Checked on every call, so a debugger attached later is seen.
 */
object WeChatEnvironment {
    /** Whether a debugger is attached to the process. */
    fun hasDebugger(): Boolean = Debug.isDebuggerConnected()
}
