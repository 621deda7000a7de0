/*
 * Shows a name's first letter over two color layers, with the color derived from the name's hash.
 * setNameText puts that color on layer2, then sets layer1 and the letter to white on dark colors
 * and to black on light ones, so the letter stands out.
 */
package com.ralnotor.connection.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils

import com.ralnotor.R

import java.util.Locale

class NameIcon : ConstraintLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.name_icon, this, true)
        // Gives the badge a letter and a color before any caller sets a name.
        setNameText("Filez")
    }

    fun setNameText(nameText: String){
        // first() throws on an empty name, so callers must pass at least one character.
        findViewById<TextView>(R.id.iconLetter).text = nameText.first().toString().uppercase(Locale.getDefault())
        val color = calculateColor(nameText)
        if(isColorDark(color)){
            findViewById<View>(R.id.layer1).setBackgroundColor(Color.WHITE)
            findViewById<View>(R.id.layer2).setBackgroundColor(color)
            findViewById<TextView>(R.id.iconLetter).setTextColor(Color.WHITE)
        }else{
            findViewById<View>(R.id.layer1).setBackgroundColor(Color.BLACK)
            findViewById<View>(R.id.layer2).setBackgroundColor(color)
            findViewById<TextView>(R.id.iconLetter).setTextColor(Color.BLACK)
        }
    }


    @ColorInt
    private fun calculateColor(string: String): Int {
        return runCatching {
            // The same string always gives the same color because String.hashCode is
            // deterministic; if parsing fails, the color falls back to yellow.
            Color.parseColor("#${intToARGB(string.hashCode())}")
        }.getOrElse {
            Log.d("failed for", string)
            Color.YELLOW
        }
    }


    private fun isColorDark(@ColorInt color: Int): Boolean {
        // Luminance runs from 0 to 1, and anything below the 0.5 midpoint counts as dark.
        return ColorUtils.calculateLuminance(color) < 0.5
    }

    // Each component is padded to two hex digits so the result is always a valid RRGGBB string
    private fun intToARGB(i: Int): String {
        // The top byte of the hash is dropped; for 0x7F00A1B2 the parts are 00, a1 and b2, giving
        // "00a1b2".
        return Integer.toHexString(i shr 16 and 0xFF).padStart(2, '0') +
                Integer.toHexString(i shr 8 and 0xFF).padStart(2, '0') +
                Integer.toHexString(i and 0xFF).padStart(2, '0')
    }
}
