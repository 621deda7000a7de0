/*
 * List entry for a path with selection flag, optional thumbnail and file type; identity rests on
 * path alone.
 */
package com.ralnotor.filebrowser.ui.main.model

import android.graphics.drawable.Drawable

import com.ralnotor.filebrowser2.ui.main.FileType

class Displayable(val name: String, val path: String, var selected: Boolean, val thumbnail: Drawable?, val fileType: FileType) : ListItem() {

    var onClickAction: (Displayable) ->  Unit = {}

    /**
     * Equality and hash use only path, so entries differing in selection or thumbnail still match.
     */
    override fun equals(other: Any?): Boolean {
        return other is Displayable && other.path == this.path
    }

    override fun hashCode(): Int {
        return this.path.hashCode()
    }
}
