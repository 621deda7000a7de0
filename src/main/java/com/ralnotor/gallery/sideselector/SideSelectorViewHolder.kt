/*
 * Holds the icon and title views of one side selector row and paints them from a SideSelectorItem.
 * populateData paints the icon, the state look and the title together. It also sets the row click
 * to call the item's own onClickAction, passing the item back. The adapter calls the single update
 * methods on their own for partial rebinds.
 */
package com.ralnotor.gallery.sideselector

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralnotor.R
import com.ralnotor.gallery.sideselector.model.SideSelectorItem
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File

class SideSelectorViewHolder(val itemView:View) : RecyclerView.ViewHolder(itemView) {
    val iconView: CircleImageView = itemView.findViewById(R.id.iconImage)
    val iconTitle: TextView = itemView.findViewById(R.id.iconTitle)

    fun populateData(sideSelectorItem: SideSelectorItem) {
        updateIcon(sideSelectorItem)
        updateState(sideSelectorItem)
        updateTitle(sideSelectorItem)
        itemView.setOnClickListener {
            sideSelectorItem.onClickAction(sideSelectorItem)
        }
    }

    fun updateTitle(sideSelectorItem: SideSelectorItem) {
        // A null title is shown as "/".
        iconTitle.text = sideSelectorItem.title ?: "/"
    }

    fun updateState(sideSelectorItem: SideSelectorItem) {
        // Uninitiated and UnSelected look the same, with colour 0 giving a transparent border. Any
        // other state leaves the views untouched, so a recycled row may keep the previous look.
        when (sideSelectorItem.state) {
            SideSelectorItem.State.UnIntiated -> {
                iconView.setBorderColor(0)
                iconTitle.background = null
            }
            SideSelectorItem.State.Selected -> {
                iconView.setBorderColor(ContextCompat.getColor(itemView.context, R.color.primaryColor))
                iconTitle.background = ContextCompat.getDrawable(itemView.context, R.drawable.selected_icon_text_background)
            }
            SideSelectorItem.State.UnSelected -> {
                iconView.setBorderColor(0)
                iconTitle.background = null
            }
            else -> {
            }
        }
    }

    fun updateIcon(sideSelectorItem: SideSelectorItem) {
        // A missing imagePath gives a null Uri. Glide falls back to the folder icon when loading
        // fails.
        val imageUri = sideSelectorItem.imagePath?.let { Uri.fromFile(File(it)) }

        Glide.with(iconView.context).asBitmap().error(R.drawable.ic_folder).load(imageUri).into(iconView)
    }
}
