/*
 * Lists past transfers of one direction as tabs, one per transfer method. onCreate reads the
 * intent extras first, because both the toolbar title and the database query depend on the receive
 * flag. The query runs in a coroutine off the main thread. On the main thread the results are
 * grouped into a map from method to data strings, newest first. That map either shows the empty
 * text or feeds HistoryPagerAdapter, and the tab named by the source extra is selected.
 */
package com.ralnotor.history

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.ralnotor.R
import com.ralnotor.database.BharatshareDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryActivity : AppCompatActivity() {

    /**
     * Null only when the activity has no intent; -1 when the source extra is absent, which means
     * no tab is preselected.
     */
    private var source: Int? = null
    private var showReceive: Boolean = false

    private val viewPager by lazy { findViewById<ViewPager>(R.id.history_view_pager) }
    private val toolbar by lazy { findViewById<Toolbar>(R.id.history_toolbar) }
    private val tabs by lazy { findViewById<TabLayout>(R.id.history_tab_layout) }
    private val emptyTextView by lazy { findViewById<TextView>(R.id.history_empty_text_view) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        setupParams()
        setupAppbarLayout()
        getAllTransactions()
    }

    companion object {
        const val KEY_SOURCE = "source"
        const val KEY_RECEIVE = "receive"
    }

    /**
     * Every menu item, including the Up arrow, just closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    private fun setupParams() {
        source = intent?.getIntExtra(KEY_SOURCE, -1)
        showReceive = intent?.getBooleanExtra(KEY_RECEIVE, false) ?: false
    }

    private fun setupAppbarLayout() {
        setSupportActionBar(toolbar)
        if (showReceive)
            supportActionBar?.title = getString(R.string.receive_history_title)
        else supportActionBar?.title = getString(R.string.sent_history_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * methods comes from the map's keys, so tab order follows HashMap iteration order, not
     * transaction dates.
     */
    private fun setupViewPager(methods: List<Int>, dataset: HashMap<Int, ArrayList<String>>) {
        viewPager.adapter = HistoryPagerAdapter(
            this.applicationContext,
            supportFragmentManager,
            methods = methods,
            dataset = dataset
        )
        tabs.setupWithViewPager(viewPager)

        source?.let {
            if (it != -1) {
                // For example, methods [2, 0] with source 0 selects tab 1, and a source not among
                // the methods falls back to tab 0.
                viewPager.setCurrentItem(
                    if (methods.indexOf(it) != -1) methods.indexOf(it) else 0,
                    true
                )
            }
        }
    }

    private fun showDatasetEmptyUI() {
        emptyTextView.visibility = View.VISIBLE
    }

    private fun showDatasetNotEmptyUI() {
        emptyTextView.visibility = View.GONE
    }

    private fun getAllTransactions() {
        // GlobalScope.launch runs on the default dispatcher, so the database read stays off the
        // main thread, and it is not cancelled along with the activity.
        GlobalScope.launch {
            applicationContext?.let {
                val transactions =
                    if (showReceive)
                        BharatshareDatabase(it).transactionDao().getAllReceived()
                    else
                        BharatshareDatabase(it).transactionDao().getAllSent()

                withContext(Dispatchers.Main) {
                    // The read may finish after the activity is destroyed, and the views are then
                    // left alone.
                    if (isDestroyed) return@withContext
                    val extractDataset: HashMap<Int, ArrayList<String>> = HashMap()
                    transactions.sortedByDescending {
                        it.date
                    }.forEach {
                        // Transactions without data or method are skipped, so a history made only
                        // of such rows shows the empty text.
                        if (it.data != null && it.method != null) {
                            if (extractDataset.containsKey(it.method!!)) {
                                extractDataset[it.method!!]?.add(it.data!!)
                            } else {
                                extractDataset[it.method!!] = arrayListOf(it.data!!)
                            }
                        }
                    }
                    if (extractDataset.isEmpty()) {
                        showDatasetEmptyUI()
                    } else {
                        showDatasetNotEmptyUI()
                        setupViewPager(extractDataset.keys.toList(), extractDataset)
                    }
                }
            }
        }
    }
}
