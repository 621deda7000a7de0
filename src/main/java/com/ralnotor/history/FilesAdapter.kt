/*
 * Shows file path strings as a grid of square images, each loaded through the passed Glide
 * RequestManager. On every bind the holder first resets its layout params from its position: even
 * and odd positions get mirrored 1dp inner margins and half the screen width. It then loads the
 * path into its ImageView.
 */
package com.ralnotor.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.RequestManager
import com.ralnotor.R

class FilesAdapter(
    private val items: ArrayList<String>,
    private val glide: RequestManager
) :
    RecyclerView.Adapter<FilesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.history_item_view_holder, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Margins are reset on every bind because a recycled holder still carries the params set
        // for its last position.
        holder.initView(position)
        items[position]?.let { holder.loadImage(it, glide) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageView: ImageView =
            itemView.findViewById(R.id.history_item_image_view)

        init {
            // The constructor runs before the holder is bound, so adapterPosition is NO_POSITION
            // (-1) here; in Kotlin -1 % 2 is -1, so initView takes the else branch until
            // onBindViewHolder runs it again with the position.
            initView(adapterPosition)
        }

        /**
         * If Glide fails to load the path, the ic_error drawable is shown instead.
         */
        fun loadImage(path: String, glide: RequestManager) {
            glide.load(path)
                .error(R.drawable.ic_error)
                .into(imageView)
        }

        fun initView(position: Int) {
            val resources = imageView.context.resources
            with(imageView.layoutParams as ConstraintLayout.LayoutParams) {
                // Even positions take the 1dp gap on their end side and odd ones on their start
                // side, which leaves 2dp between the two cells of a row.
                if (position % 2 == 0) {
                    this.marginStart = 0
                    this.marginEnd = resources.getDimensionPixelSize(R.dimen.dimen_1dp)
                } else {
                    this.marginStart = resources.getDimensionPixelSize(R.dimen.dimen_1dp)
                    this.marginEnd = 0
                }
                this.bottomMargin = resources.getDimensionPixelSize(R.dimen.dimen_2dp)
                // Integer division truncates: with a 1080px screen and 2dp at 6px, the width is
                // (1080 - 6) / 2 = 537.
                this.width = (resources.displayMetrics.widthPixels
                        - resources.getDimensionPixelSize(R.dimen.dimen_2dp)) / 2
                this.height = this.width
            }
        }
    }
}
