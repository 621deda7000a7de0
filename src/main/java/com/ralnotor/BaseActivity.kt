/*
 * Open base for activities; adds nothing to AppCompatActivity itself.
 */
package com.ralnotor

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
