package com.ralnotor

import android.content.Context
import android.content.SharedPreferences

/**
 * Small key-value store over one SharedPreferences file, used by the review and phone number
 * prompts. A missing integer or string reads as null, a missing boolean as false.
 */
class SharedPreferenceManager(context: Context) {
    private val preference: SharedPreferences =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    fun getInteger(key: String): Int? {
        return if (preference.contains(key)) preference.getInt(key, 0) else null
    }

    fun putInteger(key: String, value: Int) {
        preference.edit().putInt(key, value).apply()
    }

    fun getString(key: String): String? {
        return preference.getString(key, null)
    }

    fun putString(key: String, value: String) {
        preference.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String): Boolean {
        return preference.getBoolean(key, false)
    }

    fun putBoolean(key: String, value: Boolean) {
        preference.edit().putBoolean(key, value).apply()
    }

    companion object {
        const val PREFERENCE_NAME = "app_preferences"
    }
}
