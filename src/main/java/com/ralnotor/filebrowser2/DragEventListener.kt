/*
 * Routes Android drag events for one view to listener interfaces that the given context must
 * implement. Each instance reports drag start, with its list id, and drag end to DragDropListener,
 * while enter, exit and drop reach ShareDragDropListener only when the list id equals
 * SHAREDRAGLISTENER. Handled actions return true so the view keeps receiving events of the drag;
 * unrecognised actions return false.
 */
package com.ralnotor.filebrowser2

import android.content.Context
import android.view.DragEvent
import android.view.View

class DragEventListener(list: Int, context: Context) : View.OnDragListener {

    var currentList: Int = list
    var context: Context? = context
    /**
     * Both casts run during construction, so a context lacking either interface throws
     * ClassCastException at once.
     */
    var shareDragDropListener: ShareDragDropListener = context as ShareDragDropListener
    var dragDropListener: DragDropListener = context as DragDropListener

    override fun onDrag(v: View, event: DragEvent): Boolean {
        when (event.action) {
            // Returning true here lets the view receive the later enter, exit and drop events of
            // this drag.
            DragEvent.ACTION_DRAG_STARTED -> {
                handleStart(v)
                return true
            }

            DragEvent.ACTION_DRAG_ENTERED -> {
                handleEnteredPosition(v)
                return true
            }

            DragEvent.ACTION_DRAG_EXITED -> {
                handleExitPosition(v)
                return true
            }

            // No return here: control reaches the final return true for any list id.
            DragEvent.ACTION_DROP -> {
                handleDrop(v)
            }

            DragEvent.ACTION_DRAG_ENDED -> {
                handleEnd(v)
                return true
            }

            // Location updates are consumed without action.
            DragEvent.ACTION_DRAG_LOCATION -> {
            }

            else -> return false
        }
        return true

    }

    private fun handleStart(v: View) {
        dragDropListener.onDragStarted(v, currentList)
    }

    private fun handleEnd(v: View) {
        dragDropListener.onDragEnded()
    }

    private fun handleDrop(v: View) {

        if (currentList == SHAREDRAGLISTENER) {
            shareDragDropListener.onDroppedShareLayout(v)
        }

    }

    private fun handleEnteredPosition(v: View) {
        if (currentList == SHAREDRAGLISTENER) {
            shareDragDropListener.onEnteredShareLayout(v)
        }
    }

    private fun handleExitPosition(v: View) {
        if (currentList == SHAREDRAGLISTENER) {
            shareDragDropListener.onExitedShareLayout(v)
        }
    }

    interface DragDropListener {
        fun onDragEnded()

        fun onDragStarted(view: View?, type: Int)
    }

    interface ShareDragDropListener {
        fun onDroppedShareLayout(view: View?)

        fun onEnteredShareLayout(view: View?)

        fun onExitedShareLayout(view: View?)
    }

    companion object {
        const val SHAREDRAGLISTENER = 1
    }
}
