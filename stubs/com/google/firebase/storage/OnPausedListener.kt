// Stand-in for Firebase Storage's OnPausedListener (com.google.firebase.storage). The stand-in's
// uploads never pause, so it is never called.
package com.google.firebase.storage

fun interface OnPausedListener<ProgressT> {
    fun onPaused(snapshot: ProgressT)
}
