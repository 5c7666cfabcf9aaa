package com.midaza.lib_palmapsdk

import android.content.Context

/**
 * dp to pixels, rounded.
 */
fun Context.dip2px(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
