package com.ralnotor.ultimatetablayout

/**
 * What a tab strip asks of a pager adapter for each tab: its title, its icon and whether it
 * shows a badge.
 */
interface IFTabAdapter {
    fun getTitle(position: Int): String

    fun getIcon(position: Int): Int

    fun isEnableBadge(position: Int): Boolean
}
