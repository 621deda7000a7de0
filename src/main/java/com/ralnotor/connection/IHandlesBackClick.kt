/*
 * Declares a single back-click hook that returns a Boolean result.
 */
package com.ralnotor.connection

interface IHandlesBackClick {
    fun handleBackClick(): Boolean
}
