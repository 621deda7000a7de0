/*
 * List entry for a loader, tagged with an integer type such as either constant.
 */
package com.ralnotor.filebrowser.ui.main.model

class LoaderItem(val type: Int) : ListItem() {
    companion object {
        const val LOADER_VERTICAL = -1
        const val LOADER_HORIZONTAL = -2
    }
}
