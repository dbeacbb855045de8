package utils

import android.content.res.Resources

object DpUtils {
    fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).toInt()
}
