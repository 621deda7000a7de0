/*
 * List entry for an ad, holding its resource id, link and click callback.
 */
package com.ralnotor.filebrowser.ui.main.model

class AdItem(val adResourceId: Int, val destinationLink: String) : ListItem() {

    companion object {
        const val BASIC_INGALLERY_AD = -3
    }

    var onClickAction: (AdItem) -> Unit = {}

}
