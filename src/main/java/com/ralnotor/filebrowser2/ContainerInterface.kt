/*
 * Callbacks a host implements to receive clicks and long clicks on displayable entries, and clicks
 * and impressions for ad entries.
 */
package com.ralnotor.filebrowser2

import android.view.View

import com.ralnotor.filebrowser2.ui.main.model.AdItem
import com.ralnotor.filebrowser2.ui.main.model.Displayable

interface ContainerInterface {

    fun onDisplayableClicked(displayable: Displayable)

    /**
     * view is nullable, so implementations must cope without one.
     */
    fun onDisplayableLongClicked(displayable: Displayable, wasSelected: Boolean, view: View?)

    fun onAdClicked(adItem: AdItem)

    fun onAdImpression(adItem: AdItem)

    fun onAdContainerImpression(adItem: AdItem)
}
