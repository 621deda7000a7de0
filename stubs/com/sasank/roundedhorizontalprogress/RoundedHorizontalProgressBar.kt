// Stand-in for RoundedHorizontalProgressBar (package com.sasank.roundedhorizontalprogress), which
// no registry here serves: a plain horizontal ProgressBar, which keeps and draws progress,
// indeterminate state and tint itself.
package com.sasank.roundedhorizontalprogress

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class RoundedHorizontalProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal)
