package com.drasalio.zhineng.utils

object Global {
    /** The backend; here the stub server on this machine (stubs/server, port 18080). */
    const val BASE_URL = "http://127.0.0.1:18080/"
    const val PRIVACY_POLICY_URL = "https://agreement.example/privacy.html"
}
