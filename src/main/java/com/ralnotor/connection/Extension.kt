package com.ralnotor.connection

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

/**
 * Returns true only when the keyboard was actually hidden; flag 0 asks for no special hide
 * behaviour.
 */
fun Activity.hideKeyboard(): Boolean {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    var view = currentFocus
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
        view = View(this)
    }
    return inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Same as the Activity version, but the focused view is taken from the host activity and the
 * fallback view is built from the fragment's context.
 */
fun Fragment.hideKeyboard(): Boolean {
    val inputMethodManager = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    var view = activity?.currentFocus
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
        view = View(context)
    }
    return inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
