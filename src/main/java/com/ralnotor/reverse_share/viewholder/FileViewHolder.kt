/*
 * Holds the extension and name text views of one reverse-share file row, found once when the
 * holder is made so binding need not search again.
 */
package com.ralnotor.reverse_share.viewholder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.R

class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val extensionTextView: TextView = itemView.findViewById(R.id.reverse_share_file_extension_text_view)
    val nameTextView: TextView = itemView.findViewById(R.id.reverse_share_file_name_text_view)
}
