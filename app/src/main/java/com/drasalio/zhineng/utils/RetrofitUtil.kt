/*
 * Lazily builds one OkHttp client that stamps a "token" header on each request. A Retrofit
 * ApiService is built over it at Global.BASE_URL, with Gson conversion.
 */
package com.drasalio.zhineng.utils

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** The HTTP client of the app: every call carries the user's token. */
object RetrofitUtil {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = UserManager.currentUser?.token ?: ""
                // The token is read on each request, so login and logout apply without rebuilding
                // the client. A logged-out user sends an empty token.
                chain.proceed(chain.request().newBuilder().header("token", token).build())
            }
            .build()
    }

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(Global.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
