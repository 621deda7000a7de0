// Stand-in for CountryCodePicker (package com.rilixtech.widget.countrycodepicker), which no
// registry here serves: shows one fixed country code and joins it to the digits of a registered
// number field.
package com.rilixtech.widget.countrycodepicker

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class CountryCodePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {
    private val countryCode = "+91"
    private var phoneNumberView: TextView? = null

    /** The country code followed by the digits typed in the registered field. */
    val number: String
        get() = countryCode + (phoneNumberView?.text?.toString() ?: "").filter { it.isDigit() }

    init {
        text = countryCode
    }

    fun registerPhoneNumberTextView(textView: TextView) {
        phoneNumberView = textView
    }
}
