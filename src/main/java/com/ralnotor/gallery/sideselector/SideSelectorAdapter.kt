/*
 * Binds a list of side selector items to RecyclerView rows inflated from the gallery icon layout,
 * with all drawing done by SideSelectorViewHolder. A full bind repaints the whole row. A partial
 * bind with DirtyBit payloads repaints only the named parts, so a change can be announced with a
 * payload instead of a full rebind.
 */
package com.ralnotor.gallery.sideselector

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.R
import com.ralnotor.gallery.sideselector.model.SideSelectorItem

class SideSelectorAdapter(val sideSelectorList:ArrayList<SideSelectorItem>):RecyclerView.Adapter<SideSelectorViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SideSelectorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_icon, parent, false)
        return SideSelectorViewHolder(view)

    }

    override fun onBindViewHolder(holder: SideSelectorViewHolder, position: Int) {
        holder.populateData(sideSelectorList.get(position))
    }

    /**
     * Each payload must be a SideSelectorItem.DirtyBit, since the cast throws otherwise. Several
     * payloads are applied in turn, e.g. [State, Title] runs updateState then updateTitle.
     */
    override fun onBindViewHolder(holder: SideSelectorViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            holder.populateData(sideSelectorList.get(position))
        } else if (!payloads.isEmpty()) {
            for (payload in payloads) {
                when (payload as SideSelectorItem.DirtyBit) {
                    SideSelectorItem.DirtyBit.State ->
                        holder.updateState(sideSelectorList.get(position))
                    SideSelectorItem.DirtyBit.Title ->
                        holder.updateTitle(sideSelectorList.get(position))
                    SideSelectorItem.DirtyBit.IconPath ->
                        holder.updateIcon(sideSelectorList.get(position))
                }
            }
        }
    }
    override fun getItemCount(): Int {
        return sideSelectorList.size
    }
}
