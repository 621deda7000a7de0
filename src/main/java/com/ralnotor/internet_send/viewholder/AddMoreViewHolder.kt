/*
 * Holds the leading add-more cell; bind sets a click listener on the whole row that forwards each
 * tap to the Event given at construction.
 */
package com.ralnotor.internet_send.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class AddMoreViewHolder(itemView: View,
                        private val event: Event): RecyclerView.ViewHolder(itemView) {
    
    fun bind() {
        itemView.setOnClickListener {
            event.onClicked()
        }
    }
    
    interface Event {
        fun onClicked()
    }
    
}
