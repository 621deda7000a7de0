package com.ralnotor.gallery.model

/**
 *  Marks a media item that can be played
 */

interface PlayableMedia : AddressableItem
