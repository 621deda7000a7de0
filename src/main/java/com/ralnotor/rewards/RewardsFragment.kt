/*
 * Shows a rewards screen that counts past file transfers by media type and turns the counts into
 * progress bars and an overall fill level. Once the view exists, onViewCreated sets up the
 * toolbar, binds the views and starts a background read of every stored transaction. The results
 * come back on the main thread, where each transaction raises one of four type counters, updates
 * that type's bar and text, and then refreshes the total fill. The counters live in the fragment
 * instance and are shared by all update methods.
 */
package com.ralnotor.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.IHandlesBackClick
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.database.entity.Transaction
import com.devzone.fillprogresslayout.FillProgressLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RewardsFragment : Fragment(), IHandlesBackClick {
    /**
     * These are looked up once in setupMimeTypeProgress. They stay null until then, or if the
     * layout lacks the id, and every use goes through a safe call, so a missing view is skipped.
     */
    private var photoProgress : ProgressBar? = null
    private var videoProgress : ProgressBar? = null
    private var audioProgress : ProgressBar? = null
    private var otherProgress : ProgressBar? = null

    private var totalProgress : FillProgressLayout? = null

    private var photoCount : TextView? = null
    private var videoCount : TextView? = null
    private var audioCount : TextView? = null
    private var otherCount : TextView? = null

    private var totalLevel : TextView? = null

    /**
     * These hold the transactions counted per type, and each update method caps its counter at
     * levelMax. Nothing in this class resets them, so each call to setupDataTransferStatus adds to
     * the totals already held.
     */
    private var totalImageTypeCount = 0
    private var totalVideoTypeCount = 0
    private var totalAudioTypeCount = 0
    private var totalOtherTypeCount = 0

    /**
     * These are ascending tier thresholds, read only by setMaxAndLevel. There each tier covers
     * counts from one threshold up to, but not including, the next.
     */
    private val levelIgnorant = 100
    private val levelInterested = 500
    private val levelPursuing = 1000

    private val levelBeginner = 2000
    private val levelApprentice = 4000
    private val levelIntermediate = 8000

    private val levelAdvanced = 16000
    private val levelAccomplished = 32000
    private val levelMaster = 64000

    private val levelGrandMaster = 128000
    private val levelGreatGrandMaster = 256000

    // Needed for the max progress of the progress bar.
    private val levelMax = 10000

    companion object {
        /**
         * Builds the fragment with no arguments, so there is nothing to carry in a bundle.
         */
        fun newInstance(): RewardsFragment = RewardsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_rewards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The navigation icon forwards to the activity's back handling. If the fragment is
        // detached when the icon is clicked, activity is null and the click does nothing.
        requireView().findViewById<Toolbar>(R.id.main_toolbar).setNavigationIcon(R.drawable.back_arrow)
        requireView().findViewById<Toolbar>(R.id.main_toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<Toolbar>(R.id.main_toolbar).title = resources.getString(R.string.rewards_title)

        // The views must be bound and the bars given their max before the load starts, because the
        // loaded data writes into them.
        setupMimeTypeProgress()
        getAllTransactions()
    }

    private fun setupMimeTypeProgress() {
        photoProgress = view?.findViewById(R.id.rewards_photo_progress)
        videoProgress = view?.findViewById(R.id.rewards_video_progress)
        audioProgress = view?.findViewById(R.id.rewards_audio_progress)
        otherProgress = view?.findViewById(R.id.rewards_other_progress)

        totalProgress = view?.findViewById(R.id.rewards_total_progress)
        totalLevel = view?.findViewById(R.id.rewards_total_level)

        photoCount = view?.findViewById(R.id.rewards_photo_count_text)
        videoCount = view?.findViewById(R.id.rewards_video_count_text)
        audioCount = view?.findViewById(R.id.rewards_audio_count_text)
        otherCount = view?.findViewById(R.id.rewards_other_count_text)

        photoProgress?.isIndeterminate = false
        videoProgress?.isIndeterminate = false
        audioProgress?.isIndeterminate = false
        otherProgress?.isIndeterminate = false

        // All four bars share one max, so a bar is full exactly when its counter reaches the cap
        // used by the update methods.
        photoProgress?.max = levelMax
        videoProgress?.max = levelMax
        audioProgress?.max = levelMax
        otherProgress?.max = levelMax
    }

    private fun getAllTransactions() {
        // The database read runs off the main thread. The results are handed to the main thread
        // because they update views. If the fragment has no activity, nothing is loaded, and
        // results that arrive after it has left are dropped.
        GlobalScope.launch {
            activity?.applicationContext?.let { context ->
                val all = BharatshareDatabase(context).transactionDao().getAll()
                withContext(Dispatchers.Main) {
                    if (isAdded) setupDataTransferStatus(all)
                }
            }
        }
    }

    /**
     * Each transaction adds to at most one type counter, and then the total is recomputed, so the
     * fill view updates once per transaction. Matching uses contains, checked in the order image,
     * video, audio, so a type such as image/png counts as an image. A transaction with no file
     * size changes no counter but still triggers the total refresh.
     */
    internal fun setupDataTransferStatus(transactions: List<Transaction>) {
        for (transaction in transactions) {
            try {
                if (transaction.mimeType!!.contains("image")) {
                    transaction.fileSize?.let { updateImageTypeStatus(it) }
                } else if (transaction.mimeType!!.contains("video")) {
                    transaction.fileSize?.let { updateVideoTypeStatus(it) }
                } else if (transaction.mimeType!!.contains("audio")) {
                    transaction.fileSize?.let { updateAudioTypeStatus(it) }
                } else {
                    transaction.fileSize?.let { updateOtherTypeStatus(it) }
                }
            } catch (e: NullPointerException) {
                transaction.fileSize?.let { updateOtherTypeStatus(it) }
            }

            updateTotalStatus()
        }
    }

    private fun updateTotalStatus() {
        // This is the share of the combined cap across the four types. For example, counts of
        // 5000, 3000, 2000 and 0 give 10000 / 40000 * 100 = 25. Each counter stops at levelMax, so
        // the sum peaks at 40000, which gives exactly 100.
        val percentage = (((totalImageTypeCount + totalVideoTypeCount
                + totalAudioTypeCount + totalOtherTypeCount) / (levelMax.toDouble() * 4)) * 100).toInt()
        // Below 100 the fill moves without animation. At 100 the fill is left as it is, and the
        // label switches to the power-user level instead.
        if (percentage < 100) {
            totalProgress?.setProgress(percentage, false)
        } else {
            totalLevel?.text = resources.getString(R.string.level_power_user)
        }
    }

    /**
     * Increments the image count until it reaches levelMax. Any later call that finds the count
     * already at the cap hides the bar instead.
     */
    private fun updateImageTypeStatus(fileSize: Long) {
        if (totalImageTypeCount >= levelMax) {
            photoProgress?.visibility = View.GONE
        } else {
            // The plural form is picked by the new count, and the text is formatted with the count
            // and the cap, for example 42 and 10000.
            totalImageTypeCount++
            photoCount?.text = resources.getQuantityString(R.plurals.item_count, totalImageTypeCount, totalImageTypeCount, levelMax)
            photoProgress?.progress = totalImageTypeCount
        }
    }

    /**
     * Uses the same counting and capping rule as the image update, applied to video.
     */
    private fun updateVideoTypeStatus(fileSize: Long) {
        if (totalVideoTypeCount >= levelMax) {
            videoProgress?.visibility = View.GONE
        } else {
            totalVideoTypeCount++
            videoCount?.text = resources.getQuantityString(R.plurals.item_count, totalVideoTypeCount, totalVideoTypeCount, levelMax)
            videoProgress?.progress = totalVideoTypeCount
        }
    }

    /**
     * Uses the same counting and capping rule as the image update, applied to audio.
     */
    private fun updateAudioTypeStatus(fileSize: Long) {
        if (totalAudioTypeCount >= levelMax) {
            audioProgress?.visibility = View.GONE
        } else {
            totalAudioTypeCount++
            audioCount?.text = resources.getQuantityString(R.plurals.item_count, totalAudioTypeCount, totalAudioTypeCount, levelMax)
            audioProgress?.progress = totalAudioTypeCount
        }
    }

    /**
     * Uses the same counting and capping rule as the image update, applied to the remaining types
     * and to transactions with no mime type.
     */
    private fun updateOtherTypeStatus(fileSize: Long) {
        if (totalOtherTypeCount >= levelMax) {
            otherProgress?.visibility = View.GONE
        } else {
            totalOtherTypeCount++
            otherCount?.text = resources.getQuantityString(R.plurals.item_count, totalOtherTypeCount, totalOtherTypeCount, levelMax)
            otherProgress?.progress = totalOtherTypeCount
        }
    }

    /**
     * Maps a file count to a tier. It sets the bar's max to the tier's upper threshold, labels the
     * start and end with this tier and the next, and returns that threshold. For example, 250
     * falls in 100 until 500, so the max becomes 500 and 500 is returned. A count in none of the
     * listed ranges, including zero, takes the else branch.
     */
    private fun setMaxAndLevel(
        totalFileCount: Int,
        progressBar: ProgressBar,
        levelStart: TextView,
        levelEnd: TextView
    ) : Int {
        return when (totalFileCount) {
            in 1 until levelIgnorant -> {
                progressBar.max = levelIgnorant
                levelStart.text = resources.getString(R.string.level_ignorant)
                levelEnd.text = resources.getString(R.string.level_interested)
                levelIgnorant
            }
            in levelIgnorant until levelInterested -> {
                progressBar.max = levelInterested
                levelStart.text = resources.getString(R.string.level_interested)
                levelEnd.text = resources.getString(R.string.level_pursuing)
                levelInterested
            }
            in levelInterested until levelPursuing -> {
                progressBar.max = levelPursuing
                levelStart.text = resources.getString(R.string.level_pursuing)
                levelEnd.text = resources.getString(R.string.level_beginner)
                levelPursuing
            }
            in levelPursuing until levelBeginner -> {
                progressBar.max = levelBeginner
                levelStart.text = resources.getString(R.string.level_beginner)
                levelEnd.text = resources.getString(R.string.level_apprentice)
                levelBeginner
            }
            in levelBeginner until levelApprentice -> {
                progressBar.max = levelApprentice
                levelStart.text = resources.getString(R.string.level_apprentice)
                levelEnd.text = resources.getString(R.string.level_intermediate)
                levelApprentice
            }
            in levelApprentice until levelIntermediate -> {
                progressBar.max = levelIntermediate
                levelStart.text = resources.getString(R.string.level_intermediate)
                levelEnd.text = resources.getString(R.string.level_accomplished)
                levelIntermediate
            }
            in levelAdvanced until levelAccomplished -> {
                progressBar.max = levelAccomplished
                levelStart.text = resources.getString(R.string.level_accomplished)
                levelEnd.text = resources.getString(R.string.level_master)
                levelAccomplished
            }
            in levelAccomplished until levelMaster -> {
                progressBar.max = levelMaster
                levelStart.text = resources.getString(R.string.level_master)
                levelEnd.text = resources.getString(R.string.level_grandMaster)
                levelMaster
            }
            in levelMaster until levelGrandMaster -> {
                progressBar.max = levelGrandMaster
                levelStart.text = resources.getString(R.string.level_grandMaster)
                levelEnd.text = resources.getString(R.string.level_great_grandMaster)
                levelGrandMaster
            }
            else -> {
                progressBar.max = levelGreatGrandMaster
                levelStart.text = resources.getString(R.string.level_great_grandMaster)
                levelEnd.text = resources.getString(R.string.god_text)
                Int.MAX_VALUE
            }
        }
    }

    /**
     * Only records the back-click event, and the result is always false.
     */
    override fun handleBackClick(): Boolean {
        Analytics.trackEvent(EventNames.EVENT_REWARDS_SCREEN_BACK_CLICK)
        return false
    }
}
