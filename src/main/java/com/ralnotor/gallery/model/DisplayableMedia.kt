package com.ralnotor.gallery.model

/**
 *  Marks a media item that can be displayed
 */

interface DisplayableMedia : AddressableItem
