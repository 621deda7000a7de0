package com.ralnotor.filebrowser2.ui.main

/**
 * The file browser's tabs. Enums are Serializable, so an ArrayList of them fits in an Intent extra.
 */
enum class FileType {
    Photo, Video, Music, Other
}
