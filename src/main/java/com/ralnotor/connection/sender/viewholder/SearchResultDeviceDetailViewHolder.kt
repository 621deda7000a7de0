/*
 * Binds a device search result row: it shows the device name as text and in the name icon, and
 * runs the item's click action when the row is tapped.
 */
package com.ralnotor.connection.sender.viewholder

import android.view.View
import android.widget.TextView

import com.ralnotor.R
import com.ralnotor.connection.sender.data.DeviceDetailData
import com.ralnotor.connection.sender.data.SearchData
import com.ralnotor.connection.view.NameIcon

class SearchResultDeviceDetailViewHolder(itemView: View) : SearchResultBaseViewHolder(itemView) {

    val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
    val nameIcon: NameIcon = itemView.findViewById(R.id.nameIcon)

    override fun setViewData(data: SearchData) {
        data as DeviceDetailData
        nameTextView.text = data.deviceName
        nameIcon.setNameText(data.deviceName)
        // The listener is set again on every bind, so a recycled row invokes the current item's
        // action.
        itemView.setOnClickListener {
            data.onClickAction.invoke(data)
        }
    }

}
