/*
 * Declares the suspend Retrofit calls to the routes under wp-json/pelnenia/v1, each sent as a
 * form-encoded POST. Every call carries credentials as username and password or as id_token. All
 * three default to null, and Retrofit leaves null fields out of the form, so the caller sends only
 * the scheme it has. Methods returning Response expose the HTTP status and a possibly null body.
 * Methods returning a bare type throw on a non-2xx reply. moverTelefono alone requires username
 * and password to be non-null.
 */
package com.pelnenia.chatnegociobot

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The kan_columnas, numeros_no_vistos and marcar_visto calls hand back Response so that callers
 * can check isSuccessful themselves. marcarVisto returns no body, and moverTelefono's reply is
 * read as a string-to-string map.
 */
interface ConversacionesApi {

    /* -------- columnas kanban -------- */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/kan_columnas")
    suspend fun getKanColumnas(
        @Field("username") username:String? = null,
        @Field("password") password:String?  = null,
        @Field("id_token") idToken:String?  = null
    ): Response<List<KanColumna>>

    /* -------- números no vistos -------- */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/numeros_no_vistos")
    suspend fun getNumerosNoVistos(
        @Field("username") username:String? = null,
        @Field("password") password:String?  = null,
        @Field("id_token") idToken:String?  = null
    ): Response<List<String>>

    /* -------- marcar teléfono como visto -------- */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/marcar_visto")
    suspend fun marcarVisto(
        @Field("username") username:String? = null,
        @Field("password") password:String?  = null,
        @Field("telefono") telefono:String,
        @Field("id_token") idToken:String?  = null
    ): Response<Void>

    /* -------- membership status -------- */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/membership-status")
    suspend fun getMembershipStatus(
        @Field("username") username:String? = null,
        @Field("password") password:String?  = null,
        @Field("id_token") idToken:String?  = null
    ): MembershipStatusResponse

    /* -------- conversaciones (2 variantes) -------- */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/conversaciones")
    suspend fun getConversaciones(
        @Field("username") username:String? = null,
        @Field("password") password:String?  = null,
        @Field("id_token") idToken:String?  = null
    ): List<Cliente>

    /**
     * Same route as the three-argument overload, adding optional limit and offset for paging. Any
     * of them left null is dropped from the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/conversaciones")
    suspend fun getConversaciones(
        @Field("username") username:String? = null,
        @Field("password") password:String?  = null,
        @Field("id_token") idToken:String?  = null,
        @Field("limit")    limit:Int?   = null,
        @Field("offset")   offset:Int?  = null
    ): List<Cliente>

    /* -------- mover teléfono -------- */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/mover_telefono")
    suspend fun moverTelefono(
        @Field("username") username:String,
        @Field("password") password:String,
        @Field("id_token") idToken:String?  = null,
        @Field("telefono") telefono:String,
        @Field("source_column_id") sourceColumnId:Int,
        @Field("target_column_id") targetColumnId:Int
    ): Response<Map<String,String>>
}
