/*
 * Bottom-sheet dialog that asks for a phone number, stores it and reports it to analytics.
 * getPhoneNumberDialogueInstance builds it and puts the source screen in its arguments.
 * shouldShowPhoneNumberDialog checks a saved show counter, and showPopup raises that counter
 * before showing the sheet. onCreate reads the source screen back. onViewCreated links the country
 * code picker to the text field and keeps the OK button enabled only while the text matches the
 * platform phone pattern. OK saves the number, tracks it with the source screen and closes the
 * sheet, which fires the dismiss event.
 */
package com.ralnotor.phoneNumberDialogue

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.FragmentManager

import com.ralnotor.R
import com.ralnotor.SharedPreferenceManager
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.hideKeyboard
import com.ralnotor.connection.UserPreference
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rilixtech.widget.countrycodepicker.CountryCodePicker

class PhoneNumberDialogue : BottomSheetDialogFragment() {
    companion object {
        const val SOURCE_SCREEN = "SOURCE_SCREEN"
        const val DEFAULT_SCREEN = "Not_Set"
        const val TAG = "PHONE_NUMBER_DIALOGUE"

        // show phone number dialogue
        const val LIMIT_PHOTO_COUNT_FOR_DIALOGUE_TRIGGER = 100
        /**
         * Preference key for the number of times showPopup has tried to show the sheet;
         * shouldShowPhoneNumberDialog reads the same key.
         */
        const val KEY_PHONE_NUMBER_DIALOGUE_SHOWN_COUNT = "phone_number_dialogue_shown_count"

        /**
         * Creates the dialogue; [sourceScreen] is passed for analytics tracking.
         */
        fun getPhoneNumberDialogueInstance(sourceScreen: String): PhoneNumberDialogue {

            // The source screen goes into fragment arguments, so it survives when the system
            // recreates the fragment.
            val args = Bundle()
            args.putString(SOURCE_SCREEN, sourceScreen)
            val instance = PhoneNumberDialogue()
            instance.arguments = args
            return instance
        }

        fun shouldShowPhoneNumberDialog(context: Context): Boolean {
            // do not show if shown already 2 times.
            val sharedPreferenceManager = SharedPreferenceManager(context)
            val shownCount =
                sharedPreferenceManager.getInteger(KEY_PHONE_NUMBER_DIALOGUE_SHOWN_COUNT)
                    ?: 0
            // A missing count reads as 0, so the sheet is allowed only at counts 0 and 1.
            return shownCount <= 1
        }

        fun showPopup(context: Context, dialogue: PhoneNumberDialogue,
                      fragmentManager: FragmentManager) {

            try {
                val sharedPreferenceManager = SharedPreferenceManager(context)
                val shownCount = sharedPreferenceManager.getInteger(
                        KEY_PHONE_NUMBER_DIALOGUE_SHOWN_COUNT) ?: 0
                // The counter rises before show, so a show that throws below still uses up one of
                // the allowed showings.
                sharedPreferenceManager.putInteger(KEY_PHONE_NUMBER_DIALOGUE_SHOWN_COUNT, shownCount + 1)
                dialogue.show(fragmentManager, TAG)
                Analytics.trackEvent(EventNames.EVENT_PHONE_NUMBER_POPUP_SHOWN)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    lateinit var phoneEditText: EditText
    lateinit var okayButton: View
    lateinit var countryCodePicker: CountryCodePicker

    /**
     * Set in onCreate, which runs before the view and the click listener that read it.
     */
    lateinit var sourceScreen: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // fetch the arguments.
        sourceScreen = arguments?.getString(SOURCE_SCREEN, DEFAULT_SCREEN) ?: DEFAULT_SCREEN
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.phone_number_input_layout, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Fires on every dismissal, including the one OK triggers, so an OK tap records both
        // events.
        Analytics.trackEvent(EventNames.EVENT_PHONE_NUMBER_POPUP_DISMISSED)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        phoneEditText = view.findViewById(R.id.phone_number)
        okayButton = view.findViewById(R.id.okay)
        countryCodePicker = view.findViewById<CountryCodePicker>(R.id.country_code_picker)

        // After this link, the OK handler reads the number from the picker and not from the
        // EditText.
        countryCodePicker.registerPhoneNumberTextView(phoneEditText)

        okayButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@PhoneNumberDialogue.hideKeyboard()
                val map = hashMapOf<String, Any>()
                val userPhoneNumber = countryCodePicker.number
                map[EventNames.PARAMETER_PHONE_NUMBER] = userPhoneNumber
                map[EventNames.PARAMETER_SOURCE_NAME] = sourceScreen
                Analytics.trackEvent(EventNames.EVENT_PHONE_NUMBER_POPUP_OKAY_CLICKED, map)
                // store the phone number and set it on the mixpanel profile.
                UserPreference.setUserInfo(UserPreference.KEY_USER_PHONE, userPhoneNumber)
                // people may be null; then only the local preference gets the number.
                Analytics.mixpanel.people?.set(UserPreference.KEY_USER_PHONE, userPhoneNumber)
                dismiss()
            }
        })

        phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Validity rests only on Patterns.PHONE; for example, an empty field, letters or
                // "12" keep the button disabled, while "123" enables it.
                okayButton.isEnabled =
                    Patterns.PHONE.matcher(editable.toString()).matches()
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Starts disabled because the watcher runs only on later edits, so without this an
        // untouched empty field would leave OK enabled.
        okayButton.isEnabled = false
    }
}
