/*
 * Lazily builds a Gson-backed Retrofit client for AuthApi on first access, then reuses it.
 */
package com.pelnenia.chatnegociobot

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit requires this to end in a slash.
     */
    private const val BASE_URL = "https://chatservice.example/"

    val authApi: AuthApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApi::class.java)
    }
}
