/*
 * Common holder type, so that each search row binds itself from a SearchData item through
 * setViewData.
 */
package com.ralnotor.connection.sender.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.connection.sender.data.SearchData

abstract class SearchResultBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun setViewData(data: SearchData)

}
