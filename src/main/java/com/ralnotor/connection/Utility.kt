/*
 * Keeps the user's chosen device name in a private preferences file, checks runtime permissions
 * and renames the device through WifiP2pManager. The name helpers all read or write the same
 * KEY_NAME_SAVED entry, so checkNameAvailable, getSavedDeviceName and saveName always agree on one
 * stored value. Callers first get the preferences through getSharedPreference and then pass them
 * to those helpers. Each permission check compares the ContextCompat result with
 * PERMISSION_GRANTED and returns a plain Boolean.
 */
package com.ralnotor.connection

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import androidx.core.content.ContextCompat
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object Utility {

    /**
     * Name of the preferences file that holds the device name; changing it makes any name saved
     * earlier unreachable.
     */
    const val SHARED_PREFERENCE_NAME = "filez.pref"
    const val KEY_NAME_SAVED = "key.name.saved"

    fun getSharedPreference(context: ContextWrapper): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * A missing key falls back to "", so this is true only when a non-empty name is stored; an
     * empty saved name counts as none.
     */
    fun checkNameAvailable(sharedPreferences: SharedPreferences): Boolean {
        val savedName = sharedPreferences.getString(KEY_NAME_SAVED, "")
        return if (!savedName.isNullOrEmpty()) {
            true
        } else {
            false
        }
    }

    /**
     * Returns null when nothing is saved, whereas checkNameAvailable uses "" as its default.
     */
    fun getSavedDeviceName(sharedPreferences: SharedPreferences): String? {
        return sharedPreferences.getString(KEY_NAME_SAVED, null)
    }

    fun saveName(sharedPreferences: SharedPreferences, name: String) {
        // apply() writes to disk in the background, but later reads through the same preferences
        // already see the new name.
        sharedPreferences.edit().putString(KEY_NAME_SAVED, name).apply()
    }

    fun checkCommonPermission(context: ContextWrapper): Boolean {

        // Both fine location and write-storage must be granted; if either is missing the result is
        // false.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun checkLocationPermission(context: ContextWrapper): Boolean {

        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun checkStoragePermission(context: ContextWrapper): Boolean {

        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun checkCameraPermission(context: ContextWrapper): Boolean {

        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun checkStorageReadPermission(context: ContextWrapper): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Looks up setDeviceName at runtime with the signature (Channel, String, ActionListener) and
     * invokes it on the manager. If manager is null, the safe calls leave the method null and
     * nothing is invoked.
     */
    fun setDeviceName(manager: WifiP2pManager?, channel: WifiP2pManager.Channel?, newName: String?) {
        try {
            var setDeviceNameMethod: Method? = null
            var paramTypes = arrayOf<Class<*>?>(
                WifiP2pManager.Channel::class.java, String::class.java,
                WifiP2pManager.ActionListener::class.java)

            setDeviceNameMethod =
                manager?.javaClass?.getMethod("setDeviceName", *paramTypes)
            // Marks the looked-up method accessible before it is invoked.
            setDeviceNameMethod?.setAccessible(true);
            // Neither the listener's success path nor its failure path passes the outcome back, so
            // the caller gets no result from the rename.
            var args = arrayOf<Any?>( channel, newName, object: WifiP2pManager.ActionListener {
                override fun onSuccess() {
                }

                override fun onFailure(reason: Int) {
                }
            })


            setDeviceNameMethod?.invoke(manager, *args)

        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch ( e:IllegalArgumentException ) {
            e.printStackTrace()
        } catch ( e:InvocationTargetException ) {
            e.printStackTrace()
        } catch ( e: IllegalAccessException) {
            e.printStackTrace()
        }
    }
}
