package com.obravik.utils

import android.content.Context
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Key/value store on the app's SharedPreferences, plus Serializable objects kept in files.
 */
class TinyDB(context: Context) {
    private val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    /** Writes data, which must be Serializable, to the file at path. */
    fun saveBinary(path: String, data: Any) {
        try {
            ObjectOutputStream(FileOutputStream(path)).use { it.writeObject(data) }
        } catch (e: IOException) {
            LogUtil.e("saveBinary failed: $e")
        }
    }

    /** Reads back an object written by saveBinary, or null when that fails. */
    fun loadBinary(path: String): Any? = try {
        ObjectInputStream(FileInputStream(path)).use { it.readObject() }
    } catch (e: Exception) {
        null
    }
}
