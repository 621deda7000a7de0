/*
 * Shows the review prompt as a bottom sheet with three panels: the like/dislike options, a
 * follow-up after liking and a follow-up after disliking. Only one panel is visible at a time, and
 * updateUI switches between them. All clicks go through a single onClick, which switches panels,
 * opens links and forwards each choice to the optional Listener that Review implements. View
 * references are found in onViewCreated and must be set before panels are switched or click
 * listeners attached.
 */
package com.ralnotor.review

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralnotor.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ReviewDialogFragment(private val listener: Listener? = null) : BottomSheetDialogFragment(),
    View.OnClickListener {

    companion object {
        /**
         * Panel states passed to updateUI; any other value leaves visibility unchanged.
         */
        const val STATE_OPTIONS = 1
        const val STATE_LIKED = 2
        const val STATE_DISLIKED = 3
        /**
         * The bundle carries nothing. The listener is held only through the constructor argument,
         * so a sheet the fragment manager re-creates has none.
         */
        fun newInstance(listener: Listener): ReviewDialogFragment {
            val fragment = ReviewDialogFragment(listener)
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Each method matches one user action in the sheet. Every call goes through a nullable
     * listener, so a sheet without one still switches panels and opens links but reports nothing.
     */
    interface Listener {
        fun showPlaystoreDialog()
        fun reviewLikedClicked()
        fun reviewDislikedClicked()
        fun whatsappButtonAfterYesClicked()
        fun whatsappButtonAfterNoClicked()
        fun onReviewCanceled()
    }

    /**
     * Nullable because initView fills them only after inflation; an id missing from the layout
     * leaves its field null, and the safe calls then skip it.
     */
    private var optionsContainer: ConstraintLayout? = null
    private var positiveContainer: ConstraintLayout? = null
    private var negativeContainer: ConstraintLayout? = null
    private var likeButton: Button? = null
    private var dislikeButton: Button? = null
    private var whatsappChatButtonPositive: Button? = null
    private var whatsappChatButtonNegative: Button? = null
    private var rateUsText: TextView? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_review_dialog, container, false)
    }

    /**
     * Order matters: views must be found before updateUI hides the follow-up panels and before
     * click listeners are attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView(view)
        updateUI(STATE_OPTIONS)
        setupClickListener()
    }

    /**
     * Fires when the user cancels the sheet, for example with back or a touch outside, and not on
     * a dismiss() call, so only that path reports a cancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onReviewCanceled()
    }

    override fun onClick(v: View?) {
        // The rate-us text is also clickable, but it does not change panels; opening the store and
        // dismissing the sheet are left to the listener.
        when (v?.id) {
            R.id.review_dialog_like_button -> {
                updateUI(STATE_LIKED)
                listener?.reviewLikedClicked()
            }
            R.id.review_dialog_dislike_button -> {
                updateUI(STATE_DISLIKED)
                listener?.reviewDislikedClicked()
            }
            // Both follow-up chat buttons open the same link and differ only in which listener
            // method they report.
            R.id.review_dialog_whatsapp_chat_button_positive -> {
                openWhatsapp()
                listener?.whatsappButtonAfterYesClicked()
            }

            R.id.review_dialog_whatsapp_chat_button_negative -> {
                openWhatsapp()
                listener?.whatsappButtonAfterNoClicked()
            }
            R.id.rate_us_text -> {
                listener?.showPlaystoreDialog()
            }
        }
    }

    private fun initView(rootView: View) {
        optionsContainer = rootView.findViewById(R.id.review_dialog_option_container)
        positiveContainer = rootView.findViewById(R.id.review_dialog_positive_container)
        negativeContainer = rootView.findViewById(R.id.review_dialog_negative_container)
        likeButton = rootView.findViewById(R.id.review_dialog_like_button)
        dislikeButton = rootView.findViewById(R.id.review_dialog_dislike_button)
        whatsappChatButtonPositive =
            rootView.findViewById(R.id.review_dialog_whatsapp_chat_button_positive)
        whatsappChatButtonNegative =
            rootView.findViewById(R.id.review_dialog_whatsapp_chat_button_negative)
        rateUsText = rootView.findViewById(R.id.rate_us_text)
    }

    private fun setupClickListener() {
        likeButton?.setOnClickListener(this@ReviewDialogFragment)
        dislikeButton?.setOnClickListener(this@ReviewDialogFragment)
        whatsappChatButtonPositive?.setOnClickListener(this@ReviewDialogFragment)
        whatsappChatButtonNegative?.setOnClickListener(this@ReviewDialogFragment)
        rateUsText?.setOnClickListener(this@ReviewDialogFragment)
    }

    private fun updateUI(state: Int) {
        when (state) {
            STATE_OPTIONS -> {
                optionsContainer?.visibility = View.VISIBLE
                positiveContainer?.visibility = View.GONE
                negativeContainer?.visibility = View.GONE
            }
            STATE_LIKED -> {
                optionsContainer?.visibility = View.GONE
                positiveContainer?.visibility = View.VISIBLE
                negativeContainer?.visibility = View.GONE
            }
            STATE_DISLIKED -> {
                optionsContainer?.visibility = View.GONE
                positiveContainer?.visibility = View.GONE
                negativeContainer?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Opens a fixed chat-invite link in whichever app handles the https URI.
     */
    private fun openWhatsapp(){
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.whatsapp.com/GROUP_INVITE_CODE"))
        startActivity(intent)
    }

}
