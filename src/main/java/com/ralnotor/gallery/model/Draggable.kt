package com.ralnotor.gallery.model

import android.content.ClipData
import android.view.View

/**
 *  Mediaitems which support dragging need to implement this [Draggable] interface
 *
 *  The drag carries a ClipData whose intent holds the list of file paths
 *  under [CONTENT_FILES_PATH_ARRAY]
 */

interface Draggable {
    /**
     * Takes two Ints and returns the clip with its drag shadow.
     */
    var startDrag: (Int, Int) -> Pair<ClipData, View.DragShadowBuilder>

    companion object {
        // Drop receivers must read the path array under this exact key.
        const val CONTENT_FILES_PATH_ARRAY = "clip.content.file.path.array"
        const val CONTENT_LABEL = "clipcontent"
    }
}
