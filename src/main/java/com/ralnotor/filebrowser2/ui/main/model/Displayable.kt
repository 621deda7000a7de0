/*
 * Describes one listed file by name, path, type, optional thumbnail and a mutable selection flag,
 * with click and long-click callbacks that do nothing by default.
 */
package com.ralnotor.filebrowser2.ui.main.model

import android.graphics.drawable.Drawable
import android.view.View
import com.ralnotor.filebrowser.ui.main.model.ListItem
import com.ralnotor.filebrowser2.ui.main.FileType

class Displayable(
        val name: String,
        val path: String,
        var selected: Boolean,
        val thumbnail: Drawable?,
        val fileType: FileType
) : ListItem() {

    var onClickAction: (displayable: Displayable) -> Unit = {}
    var onLongClickAction: (displayable: Displayable, longPress: Boolean, item: View) -> Unit = { _, _, _ -> }

    /**
     * Two entries are equal whenever their paths match, even if their name, selection or callbacks
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        return other is Displayable && other.path == path
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }
}
