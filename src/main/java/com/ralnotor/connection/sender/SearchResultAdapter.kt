/*
 * Shows device search results in a RecyclerView, one row per SearchData item. getItemViewType
 * picks a type from the item's class, onCreateViewHolder inflates the matching holder for that
 * type, and onBindViewHolder hands the item to that holder's setViewData. The list is held by
 * reference, so callers that change it must notify the adapter.
 */
package com.ralnotor.connection.sender

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.R
import com.ralnotor.connection.sender.data.DeviceDetailData
import com.ralnotor.connection.sender.data.SearchData
import com.ralnotor.connection.sender.viewholder.SearchResultBaseViewHolder
import com.ralnotor.connection.sender.viewholder.SearchResultDeviceDetailViewHolder
import com.ralnotor.connection.sender.viewholder.SearchResultLoadingViewHolder

class SearchResultAdapter(val data : ArrayList<SearchData>) : RecyclerView.Adapter<SearchResultBaseViewHolder>() {

    companion object {
        const val TYPE_LOADER = 1
        const val TYPE_DEVICE_DETAIL = 2
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): SearchResultBaseViewHolder {
        val view: View
        val viewHolder: SearchResultBaseViewHolder
        // Any type other than TYPE_DEVICE_DETAIL, including TYPE_LOADER, falls through to the
        // loading row.
        when(viewType) {
            TYPE_DEVICE_DETAIL -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_detail, parent, false)
                viewHolder = SearchResultDeviceDetailViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_load, parent, false)
                viewHolder = SearchResultLoadingViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: SearchResultBaseViewHolder, position: Int) =
        holder.setViewData(data[position])

    /**
     * Must agree with onCreateViewHolder, because the device holder casts its item to
     * DeviceDetailData and a mismatch would fail at bind time.
     */
    override fun getItemViewType(position: Int): Int {
        return when(data[position]) {
            is DeviceDetailData -> {
                TYPE_DEVICE_DETAIL
            }
            else -> {
                TYPE_LOADER
            }
        }
    }
}
