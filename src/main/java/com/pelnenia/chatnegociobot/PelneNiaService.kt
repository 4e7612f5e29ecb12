/*
 * Declares Retrofit suspend calls that POST form-encoded credentials, with an optional id token,
 * to fetch configuration, categories and per-category phone records; each call must run inside a
 * coroutine.
 */
package com.pelnenia.chatnegociobot

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PelneNiaService {

    /**
     * Retrofit leaves fields with a null value, such as the default id token, out of the form
     * body.
     */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/configuracion")
    suspend fun getConfiguracion(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String? = null
    ): EmpresaConfig

    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/categorias")
    suspend fun getCategorias(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String? = null
    ): List<Categoria>

    /**
     * catId has no default and follows the defaulted idToken, so callers that skip idToken must
     * pass catId by name.
     */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/categorias/users")
    suspend fun getTelefonosByCategory(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String? = null,
        @Field("cat_id") catId: Int
    ): List<TelefonoRecord>

    // telefonos already sent for a category
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/categorias/users_enviados")
    suspend fun getTelefonosEnviadosByCategory(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String? = null,
        @Field("cat_id") catId: Int
    ): List<TelefonoEnviadoRecord>


}
