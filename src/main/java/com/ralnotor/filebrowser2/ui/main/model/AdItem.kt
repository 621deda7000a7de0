/*
 * Holds one ad entry for the item list, plus a click callback that does nothing by default.
 */
package com.ralnotor.filebrowser2.ui.main.model

import com.ralnotor.filebrowser.ui.main.model.ListItem

class AdItem(val adResourceId: Int, val destinationLink: String): ListItem() {
    companion object {
        const val BASIC_INGALLERY_AD = -3
    }

    var onClickAction: (adItem: AdItem) -> Unit = {}
}
