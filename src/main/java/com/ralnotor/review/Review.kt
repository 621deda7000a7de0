/*
 * Decides when to show an in-app review bottom sheet and handles the user's choices in it. Callers
 * report events through event(): an app exit shows the sheet at once if the checks pass, while a
 * send or receive success starts an ATimer whose finish shows it. The checks read
 * SharedPreferenceManager, so their state survives restarts: a never-show flag, the last shown
 * time, and consecutive success and close counts. ReviewDialogFragment calls back into the
 * Listener methods, which log analytics, clear isReviewShowing and may reset the counters or block
 * later sheets.
 */
package com.ralnotor.review

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.fragment.app.FragmentManager

import com.ralnotor.SharedPreferenceManager
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames

class Review(
    private val activity: Activity,
    private val fragmentManager: FragmentManager,
    duration: Long
) : ReviewDialogFragment.Listener {
    private val TAG = "BS_REVIEWLOGS"
    private var preference: SharedPreferenceManager
    /**
     * Kept so that choosing to rate can dismiss the sheet after the store listing opens.
     */
    private var bottomSheetFragment: ReviewDialogFragment? = null
    /**
     * Set when a sheet is shown and cleared by every user choice except the like button, which
     * leaves the follow-up panel open.
     */
    private var isReviewShowing = false
    private val timer: ATimer

    init {
        preference = SharedPreferenceManager(activity.applicationContext)
        val listener = object : ATimer.Listener {
            override fun onTick(millisUntilFinished: Long) {
                Log.d(TAG, "Showing review in ${millisUntilFinished / 1000}")
            }

            override fun onFinish() {
                Log.d(TAG, "Showing review now")
                showInAppReviewPopup()
            }
        }
        // The 10,000 ms interval only drives the tick log; the sheet appears once the whole
        // duration has passed.
        timer = ATimer(listener, duration, 10000)
    }

    /**
     * Rating is final: showPlayStoreReviewPopup sets the never-show flag, so no later event shows
     * the sheet.
     */
    override fun showPlaystoreDialog() {
        Analytics.trackEvent(EventNames.EVENT_REVIEW_POPUP_RATE_ON_PLAYSTORE_CLICKED)
        isReviewShowing = false
        showPlayStoreReviewPopup()
    }

    override fun reviewLikedClicked() {
        Analytics.trackEvent(EventNames.EVENT_REVIEW_POPUP_YES_CLICKED)
    }

    /**
     * A dislike zeroes both counters, so both count checks start again from nothing.
     */
    override fun reviewDislikedClicked() {
        Analytics.trackEvent(EventNames.EVENT_REVIEW_POPUP_NO_CLICKED)
        isReviewShowing = false
        resetPreferences()
    }

    override fun whatsappButtonAfterYesClicked() {
        Analytics.trackEvent(EventNames.EVENT_REVIEW_POPUP_WHATSAPP_BUTTON_AFTER_YES_CLICKED)
        isReviewShowing = false

    }

    override fun whatsappButtonAfterNoClicked() {
        Analytics.trackEvent(EventNames.EVENT_REVIEW_POPUP_WHATSAPP_BUTTON_AFTER_NO_CLICKED)
        isReviewShowing = false
    }

    /**
     * Called from the sheet's onCancel, and resets the counters the same way a dislike does.
     */
    override fun onReviewCanceled() {
        Analytics.trackEvent(EventNames.EVENT_REVIEW_POPUP_CANCELLED)
        isReviewShowing = false
        resetPreferences()
    }

    /**
     * Returns true when the event showed or scheduled a sheet, and false when it only advanced a
     * counter or did nothing.
     */
    fun event(type: Type): Boolean {
        return when (type) {
            Type.AppExit -> startImmediate()
            Type.AllReceiveSuccess -> startDelayed()
            Type.AllSendSuccess -> startDelayed()
        }
    }

    /**
     * Stops a pending delayed sheet only while its timer is still counting; a sheet already on
     * screen is left alone.
     */
    fun interrupted() {
        if (timer.isTimerRunning)
            stopTimer()
    }

    fun stop() {
        stopTimer()
    }

    fun isShowing(): Boolean {
        return isReviewShowing
    }

    /**
     * Either schedules the sheet or counts the success. For example, with no stored success count
     * the check fails and the count becomes 1, so the next success event passes and starts the
     * timer. When the check passes, the count is left unchanged.
     */
    private fun startDelayed(): Boolean {
        return if (shouldShowReviewPopup()) {
            startTimer()
            true
        } else {
            if (!shouldNeverShowReviewPopup()) {
                val count = preference.getInteger(KEY_CURRENT_CONSECUTIVE_SUCCESS_COUNT)
                preference.putInteger(KEY_CURRENT_CONSECUTIVE_SUCCESS_COUNT, (count ?: 0) + 1)
            }
            false
        }
    }

    /**
     * Follows the same pattern as startDelayed, but shows the sheet without delay and counts
     * closes instead of successes.
     */
    private fun startImmediate(): Boolean {
        return if (shouldShowReviewPopupDuringAppExit()) {
            Log.d(TAG, "Showing review now")
            showInAppReviewPopup()
            true
        } else {
            if (!shouldNeverShowReviewPopup()) {
                val count = preference.getInteger(KEY_CURRENT_CONSECUTIVE_CLOSE_COUNT)
                preference.putInteger(KEY_CURRENT_CONSECUTIVE_CLOSE_COUNT, (count ?: 0) + 1)
            }
            false
        }
    }

    /**
     * Blocked by the never-show flag or by a sheet shown within the last four days: one shown 3
     * days ago gives a diff below 345,600,000 ms, so this returns false. Otherwise the close
     * count, with null read as 0, must reach MAX_CONSECUTIVE_CLOSE, and at 0 any non-negative
     * count meets it.
     */
    private fun shouldShowReviewPopupDuringAppExit(): Boolean {
        Log.d(TAG, "checking should show")
        if (shouldNeverShowReviewPopup())
            return false

        val lastShownDate = preference.getString(KEY_LAST_POPUP_SHOWN_DATE)?.toLong()
        if (lastShownDate != null) {
            val currentTime = System.currentTimeMillis()
            val diff = currentTime - lastShownDate
            if (diff < MAX_TIME_DIFFERENCE_BETWEEN_DIALOGUE_SHOWN) {
                return false
            }
        }
        val count = preference.getInteger(KEY_CURRENT_CONSECUTIVE_CLOSE_COUNT)
        return (count ?: 0) >= MAX_CONSECUTIVE_CLOSE
    }

    /**
     * Uses the same flag and four-day checks as the exit path, then requires that a success count
     * has been stored at all; a null count returns false here, while the exit path reads null as
     * 0.
     */
    private fun shouldShowReviewPopup(): Boolean {
        if (shouldNeverShowReviewPopup())
            return false

        val lastShownDate = preference.getString(KEY_LAST_POPUP_SHOWN_DATE)?.toLong()
        if (lastShownDate != null) {
            val currentTime = System.currentTimeMillis()
            val diff = currentTime - lastShownDate
            if (diff < MAX_TIME_DIFFERENCE_BETWEEN_DIALOGUE_SHOWN) {
                return false
            }
        }
        val count = preference.getInteger(KEY_CURRENT_CONSECUTIVE_SUCCESS_COUNT)
        return count != null && count >= 0
    }

    private fun shouldNeverShowReviewPopup(): Boolean {
        return preference.getBoolean(KEY_SHOULD_NEVER_SHOW_REVIEW)
    }

    /**
     * The flag is set before show() so callers see it at once. If show() throws
     * IllegalStateException, the flag is cleared and neither the shown time nor the analytics
     * event is recorded, so the four-day gap does not start.
     */
    private fun showInAppReviewPopup() {
        try {
            isReviewShowing = true
            bottomSheetFragment = ReviewDialogFragment.newInstance(this)
            bottomSheetFragment?.show(fragmentManager, bottomSheetFragment?.tag)
            preference.putString(KEY_LAST_POPUP_SHOWN_DATE, System.currentTimeMillis().toString())
            Analytics.trackEvent(EventNames.EVENT_REVIEW_POPUP_SHOWN)
        } catch (e: KotlinNullPointerException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            isReviewShowing = false
            e.printStackTrace()
        }
    }

    private fun resetPreferences() {
        preference.putInteger(KEY_CURRENT_CONSECUTIVE_SUCCESS_COUNT, 0)
        preference.putInteger(KEY_CURRENT_CONSECUTIVE_CLOSE_COUNT, 0)
    }

    /**
     * Opens the store listing through a market: URI. A missing handler is caught, and the
     * never-show flag is set and the sheet dismissed in either case.
     */
    private fun showPlayStoreReviewPopup() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("market://details?id=com.ralnotor")
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        preference.putBoolean(KEY_SHOULD_NEVER_SHOW_REVIEW, true)
        bottomSheetFragment?.dismiss()
    }

    private fun startTimer() {
        timer.startTimer()
    }

    private fun stopTimer() {
        timer.stopTimer()
    }

    companion object {
        private var review: Review? = null

        fun getInstance(
            activity: Activity,
            fragmentManager: FragmentManager,
            duration: Long
        ): Review {
            return review ?: Review(activity, fragmentManager, duration)
        }

        const val KEY_LAST_POPUP_SHOWN_DATE =
            "last_popup_shown_date"
        const val KEY_SHOULD_NEVER_SHOW_REVIEW = "show review"
        /**
         * These keys name values in shared preferences, so renaming one loses whatever was saved
         * under the old key.
         */
        const val KEY_CURRENT_CONSECUTIVE_SUCCESS_COUNT = "consecutive count"
        const val KEY_CURRENT_CONSECUTIVE_CLOSE_COUNT = "close count"
        /**
         * Four days in milliseconds: 4 × 24 × 60 × 60 × 1000 = 345,600,000.
         */
        const val MAX_TIME_DIFFERENCE_BETWEEN_DIALOGUE_SHOWN =
            4 * 24 * 60 * 60 * 1000L
        const val MAX_CONSECUTIVE_CLOSE = 0
        const val MAX_CONSECUTIVE_SUCCESS = 1
    }
}
