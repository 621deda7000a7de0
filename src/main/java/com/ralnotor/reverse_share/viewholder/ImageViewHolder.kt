/*
 * Holds the image view of one reverse-share photo item, found once when the holder is made.
 */
package com.ralnotor.reverse_share.viewholder

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.R

class ImageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val imageView: ImageView = itemView.findViewById(R.id.reverse_share_photo_image_view)
}
