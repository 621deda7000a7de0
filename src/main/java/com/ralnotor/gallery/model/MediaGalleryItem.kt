package com.ralnotor.gallery.model

import android.content.ClipData
import android.content.Intent
import android.view.View

/**
 *  Base class of the media items in the gallery; subclasses supply the [address]
 *  and add the media interfaces they support, e.g. [DisplayableMedia] or [PlayableMedia]
 */

abstract class MediaGalleryItem :
        GalleryItem,
        AddressableItem,
        SelectableItem,
        ClickableItem,
        LongClickableItem, Draggable {

    /**
     * Stays Uninitiated until a selection state is assigned.
     */
    override var state: SelectableItem.State = SelectableItem.State.Uninitiated
    override var onClickAction: () -> Unit = {}
    override var onLongClickAction: (() -> Unit) -> Unit = {
    }
    /**
     * The x and y arguments are ignored. The address is read when the lambda runs, after the
     * subclass sets it. The clip carries a one-element path array. A shadow builder with no view
     * draws nothing.
     */
    override var startDrag: (Int, Int) -> Pair<ClipData, View.DragShadowBuilder> = { x, y ->
        val intent = Intent()
        intent.putExtra(Draggable.CONTENT_FILES_PATH_ARRAY, arrayOf(address))
        val clipData = ClipData.newIntent(Draggable.CONTENT_LABEL, intent)
        Pair(clipData, View.DragShadowBuilder())
    }
}
