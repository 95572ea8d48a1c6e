package com.tencent.mm.sdk.platformtools

import android.content.Context
import android.content.SharedPreferences
import app.util.thread.scheduler.StorageCenter

/** A key-value store kept in the application's SharedPreferences of [name]; every write is saved at once. */
class MultiProcessMMKV private constructor(private val prefs: SharedPreferences) {
    companion object {
        /**
         * StorageCenter.application must be set first, or this throws.
         */
        fun getMMKV(name: String): MultiProcessMMKV =
            MultiProcessMMKV(StorageCenter.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE))
    }

    fun putBoolean(key: String, value: Boolean): MultiProcessMMKV {
        // commit() writes synchronously, so each put blocks until saved; its result is dropped.
        prefs.edit().putBoolean(key, value).commit()
        return this
    }

    /** The writes are already saved. */
    fun commit(): Boolean = true

    /**
     * Returns whether the write reached storage.
     */
    fun encode(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

    fun getString(key: String, defaultValue: String): String? = prefs.getString(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
}
