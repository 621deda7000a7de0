/*
 * Shows the sound transfer screen by inflating its layout; the activity keeps no state or logic of
 * its own.
 */
package com.ralnotor.sound_transfer

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralnotor.R

class SoundTransferActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_transfer)
    }
}
