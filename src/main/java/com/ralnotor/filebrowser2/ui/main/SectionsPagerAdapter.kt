/*
 * Supplies one page per entry of tabTypeList to both the fragment pager and the tab layout, and
 * each position indexes tabTypeList, tabTitleResource and TAB_RESOURCES in parallel, so those last
 * two must be at least as long as tabTypeList.
 */
package com.ralnotor.filebrowser2.ui.main

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.ralnotor.ultimatetablayout.IFTabAdapter

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context,
                           fm: FragmentManager,
                           val tabTypeList: Array<FileType> = TAB_TYPES,
                           val tabTitleResource: Array<Int> = TAB_TITLES) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), IFTabAdapter{

    override fun getItem(position: Int): Fragment {
        // The pager calls this only when it has no cached fragment for this position.
        return PlaceholderFragment.newInstance(tabTypeList[position])
    }

    override fun getPageTitle(position: Int): CharSequence {
        return context.resources.getString(tabTitleResource[position])
    }

    override fun getCount(): Int {
        return tabTypeList.size
    }

    override fun getTitle(position: Int): String {
        // Returns the FileType's name rather than the localized string from getPageTitle.
        return tabTypeList[position].name
    }

    override fun getIcon(position: Int): Int {
        return TAB_RESOURCES[position]
    }

    override fun isEnableBadge(position: Int) = false
}
