package com.szcck.loveknow.utils

object ExtendUtils {
    /** A mainland mobile number: 11 digits, 1 then 3-9. */
    fun isPhone(phone: String?): Boolean = phone != null && Regex("^1[3-9]\\d{9}$").matches(phone)
}
