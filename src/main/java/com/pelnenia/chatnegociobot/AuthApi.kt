/*
 * Declares Retrofit suspend calls to a WordPress REST namespace; each sends form-encoded fields
 * and returns the raw Response, so callers must check the HTTP status before using the body.
 */
package com.pelnenia.chatnegociobot

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AuthApi {
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): Response<WPUser>

    // Endpoint para login con Google
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/login_google")
    suspend fun loginGoogle(
        @Field("id_token") idToken: String
    ): Response<WPUser>

    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/empresa_redes")
    suspend fun getQrIdsAuth(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String? = null
    ): Response<Map<String, String>>

}
