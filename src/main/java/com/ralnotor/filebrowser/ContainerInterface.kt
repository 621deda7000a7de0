/*
 * Callbacks a host implements to react to clicks on list items, which may be null, and to clicks
 * and impressions of ad items.
 */
package com.ralnotor.filebrowser

import com.ralnotor.filebrowser.ui.main.model.AdItem
import com.ralnotor.filebrowser.ui.main.model.Displayable

interface ContainerInterface {
    fun onDisplayableClicked(displayable: Displayable?)
    fun onAdClicked(adItem: AdItem)
    fun onAdImpression(adItem: AdItem)
    fun onAdContainerImpression(adItem: AdItem)
}
