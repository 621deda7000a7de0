/*
 * Callback the adapter invokes when the add-more cell is tapped.
 */
package com.ralnotor.internet_send.listener

interface Listener {
    fun onAddFileClicked()
}
