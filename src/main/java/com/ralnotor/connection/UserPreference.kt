/*
 * Stores user info strings in a private SharedPreferences file named by PREFERENCE_NAME, and
 * initialize must run before any get or set.
 */
package com.ralnotor.connection

import android.content.Context
import android.content.SharedPreferences

object UserPreference {
    const val PREFERENCE_NAME = "user_preferences"
    const val KEY_USER_ID = "key_user_id"
    const val KEY_USER_NAME = "key_user_name"
    const val KEY_USER_PHONE = "key_user_phone"

    /**
     * Because it is lateinit, reading it before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preference: SharedPreferences

    fun initialize(context: Context) {
        this.preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    fun getUserInfo(keyName: String): String? {
        return preference.getString(keyName, null)
    }

    fun setUserInfo(keyName: String, value: String) {
        preference.edit().putString(keyName, value).commit()
    }
}
