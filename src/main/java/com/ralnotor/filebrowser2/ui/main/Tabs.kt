/*
 * Default tab order with titles and icons; the three arrays are indexed by the same tab position,
 * so they must stay in step.
 */
package com.ralnotor.filebrowser2.ui.main

import com.ralnotor.R

val TAB_TYPES: Array<FileType> = arrayOf(FileType.Photo, FileType.Video, FileType.Music, FileType.Other)

val TAB_TITLES: Array<Int> = arrayOf(
    R.string.tab_text_photo,
    R.string.tab_text_video,
    R.string.tab_text_music,
    R.string.tab_text_other
)

val TAB_RESOURCES: Array<Int> = arrayOf(
    R.drawable.tab_icon_photo,
    R.drawable.tab_icon_video,
    R.drawable.tab_icon_music,
    R.drawable.tab_icon_other
)
