/*
 * Holds the loading row; binding does nothing because this row shows no item data.
 */
package com.ralnotor.connection.sender.viewholder

import android.view.View

import com.ralnotor.connection.sender.data.SearchData

class SearchResultLoadingViewHolder(itemView: View) : SearchResultBaseViewHolder(itemView) {

    override fun setViewData(data: SearchData) {}

}
