/*
 * Reads and writes app settings through one shared instance; each call fetches the "qiman"
 * preferences from App.instance, so it works only after App.onCreate has run, and writes use
 * apply(), which returns before the disk write finishes.
 */
package com.cymezo.qiman.http

import android.content.Context
import android.content.SharedPreferences
import com.cymezo.qiman.App

/**
 * The app's settings, kept in one SharedPreferences file of the running App.
 */
class SPUtils private constructor() {

    private val preferences: SharedPreferences
        get() = App.instance.getSharedPreferences("qiman", Context.MODE_PRIVATE)

    fun put(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    /**
     * Absent keys read as false and null.
     */
    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun contains(key: String): Boolean = preferences.contains(key)

    companion object {
        private val INSTANCE = SPUtils()

        fun getInstance() = INSTANCE
    }
}
