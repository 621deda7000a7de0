/*
 * Turns the method-to-paths map into swipeable pages, one PlaceHolderFragment per method, with tab
 * titles chosen from the Transaction method constants.
 */
package com.ralnotor.history

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.ralnotor.R
import com.ralnotor.database.entity.Transaction

class HistoryPagerAdapter(
    private val context: Context,
    fm: FragmentManager,
    private val methods: List<Int>,
    private val dataset: HashMap<Int, ArrayList<String>>
) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * HistoryActivity builds methods from dataset's keys, so both have the same size and each
     * position indexes methods directly.
     */
    override fun getCount(): Int {
        return dataset.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (methods[position]) {
            Transaction.METHOD_NEARBY -> context.getString(R.string.nearby_share_text)
            Transaction.METHOD_INTERNET -> context.getString(R.string.internet_share_text)
            // Any other method value gets the fixed title Untitled.
            Transaction.METHOD_WEB -> context.getString(R.string.computer_share_text)
            else -> "Untitled"
        }
    }

    /**
     * The fragment receives the path list of the method at this position, in the newest-first
     * order built by the activity.
     */
    override fun getItem(position: Int): Fragment {
        return PlaceHolderFragment(
            list = dataset[methods[position]]
        )
    }
}
