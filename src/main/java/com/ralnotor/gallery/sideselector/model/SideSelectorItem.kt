/*
 * Holds a side-selector entry's image path, title and selection state, plus the action run when
 * the entry is clicked.
 */
package com.ralnotor.gallery.sideselector.model

class SideSelectorItem(
    var imagePath: String?, var title: String?, var state: State,
    val onClickAction: (SideSelectorItem) -> Unit
) {

    enum class State {
        UnIntiated, UnSelected, Selected
    }

    enum class DirtyBit {
        State, Title, IconPath
    }
}
