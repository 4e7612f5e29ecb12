/*
 * Declares the HTTP client contract for a chat backend: Retrofit turns each suspend method into a
 * form-encoded or multipart POST under wp-json/pelnenia/v1, and the nested data classes are the
 * shapes the replies are converted into. The methods share no state and need no call order, since
 * every one resends the same username, password and id_token. Methods returning Response<...> hand
 * back the status and body for the caller to check, while those returning a body type or nothing
 * throw on a non-2xx reply.
 */
package com.pelnenia.chatnegociobot

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Retrofit service for the pelnenia REST routes. Every call is a POST that repeats username,
 * password and id_token as form or multipart fields, so each request carries its own credentials.
 */
interface ConversacionesMensajesApi {
    /**
     * Reply of enviarMensaje, read from Response.body(), which is null when the HTTP status is not
     * successful.
     */
    data class SendMessageResponse(
        val status_code: Int,
        val status: String,
        val message_id: String,
        val response: String
    )
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/shortcodes")
    suspend fun obtenerShortcodes(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String
    ): List<Shortcode>
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/marcar_visto")
    suspend fun marcarVisto(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String,
        @Field("telefono") telefono: String
    ): Response<Void>
    /**
     * activo comes back as an Int, not a Boolean, so filtering active shortcodes means comparing
     * numbers.
     */
    data class Shortcode(
        val id: Int,
        val mensaje: String,
        val activo: Int
    )
    data class NombreResponse(val nombre: String)

    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/nombre_cliente")
    suspend fun getNombreCliente(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String,
        @Field("telefono_wa") telefonoWa: String
    ): NombreResponse
    /**
     * All seventeen fields are required Strings, so any flag such as enviado or videoCompatible is
     * sent as text, and the WhatsApp, Facebook and Instagram tokens all travel in the same
     * request.
     */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/send_message")
    suspend fun enviarMensaje(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String,
        @Field("telefonoIDWa") telefonoIdWa: String,
        @Field("telefonoCliente") telefonoCliente: String,
        @Field("enviado") enviado: String,
        @Field("type") type: String,
        @Field("tipo_red") tipoRed: String,
        @Field("fb_page_id") fbPageId: String,
        @Field("ig_page_id") igPageId: String,
        @Field("tokenWa") tokenWa: String,
        @Field("tokenFb") tokenFb: String,
        @Field("tokenIg") tokenIg: String,
        @Field("videoCompatible") videoCompatible: String,
        @Field("id_contexto_wa") idContextoWa: String,
        @Field("textoContextual") textoContextual: String,
        @Field("nombreCliente") nombreCliente: String

    ): Response<SendMessageResponse>
    /**
     * Credentials go as named RequestBody parts, but the file part has no name in its annotation,
     * so the MultipartBody.Part passed in must set its own form field name.
     */
    @Multipart
    @POST("wp-json/pelnenia/v1/upload_file")
    suspend fun uploadFile(
        @Part("username") username: RequestBody,
        @Part("password") password: RequestBody,
        @Part("id_token") idToken: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<UploadResponse>
    /**
     * Callers that omit offsetId send offset_id=0.
     */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/mensajes")
    suspend fun obtenerMensajes(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String,
        @Field("telefono_wa") telefonoWa: String,
        @Field("offset_id") offsetId: Int = 0
    ): List<Mensaje>

    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/delete_file")
    suspend fun deleteFile(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String,
        @Field("file_path") filePath: String
    ): Response<DeleteResponse>
    data class DeleteResponse(
        val success: Boolean,
        val message: String?
    )
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/estado_bot")
    suspend fun getEstadoBot(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String,
        @Field("telefono_wa") telefonoWa: String
    ): EstadoBot
    /**
     * Like actualizarNombreCliente, this returns nothing, so only a thrown exception signals
     * failure.
     */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/actualizar_estado_bot")
    suspend fun actualizarEstadoBot(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String,
        @Field("telefono_wa") telefonoWa: String,
        @Field("bot_activo") botActivo: Int,
        @Field("tiempo_bot_activo") tiempoMin: Int
    )
    /**
     * Uses the same Int encoding as the bot_activo field sent by actualizarEstadoBot, so a value
     * read here can be passed back unchanged.
     */
    data class EstadoBot(
        val bot_activo: Int,
        val tiempo_bot_activo: Int
    )
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/actualizar_nombre")
    suspend fun actualizarNombreCliente(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String,
        @Field("telefono_wa") telefonoWa: String,
        @Field("nombre_usuario") nuevoNombre: String
    )
    /**
     * The reply is kept as an untyped Map, so callers must cast each value they read from it.
     */
    @FormUrlEncoded
    @POST("wp-json/pelnenia/v1/marcar_visto_por_id")
    suspend fun marcarVistoPorIdWa(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("id_token") idToken: String,
        @Field("idWa") idWa: String,
        @Field("visto") visto: Int = 1 // normalmente se pasa 1
    ): Response<Map<String, Any>>



    /**
     * Every field except success is nullable and must be checked before use; videoCompatible is a
     * Boolean? here, but enviarMensaje takes it as a String, so it needs converting if passed on.
     */
    data class UploadResponse(
        val success: Boolean,
        val filePath: String?,
        val videoCompatible: Boolean?,
        val message: String?
    )

}
