package com.drasalio.zhineng.utils

import java.text.DecimalFormat

object NumUtils {
    /** Counts under 1000 as they are, larger ones in thousands: 1530 -> "1.5k"; null -> "0". */
    fun numberFormatK(num: Long?): String {
        val n = num ?: 0
        return if (n < 1000) n.toString() else DecimalFormat("0.#").format(n / 1000.0) + "k"
    }
}
