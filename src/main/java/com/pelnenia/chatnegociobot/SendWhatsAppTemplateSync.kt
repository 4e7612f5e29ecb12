/*
 * Builds a WhatsApp Cloud API template message from a TelefonoRecord and posts it to the Graph API
 * messages endpoint with the adapter's client, blocking on the IO dispatcher. The components hold
 * optional image and video headers, then a body whose text parameters come from the fields flagged
 * "si". Every outcome, including an exception, comes back as a SentResult, so callers check its
 * success flag instead of catching.
 */
package com.pelnenia.chatnegociobot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extension on CategoriasAdapter so that it can use that adapter's client. withContext keeps the
 * blocking execute call off the caller's dispatcher.
 */
internal suspend fun CategoriasAdapter.sendWhatsAppTemplateSync(
    telefonoIdWa: String,
    tokenWa: String,
    telefonoRecord: TelefonoRecord
): SentResult = withContext(Dispatchers.IO) {
    // Components are added in order: headers first, then the body.
    val componentesJson = JSONArray().apply {
        // HEADER si hay imagen/video
        val imgUrl = telefonoRecord.url_imagen?.takeIf { it.isNotEmpty() }
        if (imgUrl != null) {
            put(JSONObject().apply {
                put("type", "header")
                put("parameters", JSONArray().apply {
                    put(JSONObject().apply {
                        put("type", "image")
                        put("image", JSONObject().put("link", imgUrl))
                    })
                })
            })
        }
        val vidUrl = telefonoRecord.url_video?.takeIf { it.isNotEmpty() }
        // If both URLs are set, both header entries are sent, the image one first.
        if (vidUrl != null) {
            put(JSONObject().apply {
                put("type", "header")
                put("parameters", JSONArray().apply {
                    put(JSONObject().apply {
                        put("type", "video")
                        put("video", JSONObject().put("link", vidUrl))
                    })
                })
            })
        }
        // BODY con nombre, var1, var2
        val bodyParametros = JSONArray().apply {
            // Only the exact string "si" turns a parameter on. Parameters are positional, so with
            // nombre off and var1 on, var1 fills the first placeholder.
            if (telefonoRecord.nombre_si_no == "si") {
                put(JSONObject().apply {
                    put("type", "text")
                    put("text", telefonoRecord.nombre)
                })
            }
            if (telefonoRecord.var1_si_no == "si") {
                put(JSONObject().apply {
                    put("type", "text")
                    // A null value is sent as the literal text "--".
                    put("text", telefonoRecord.var1 ?: "--")
                })
            }
            if (telefonoRecord.var2_si_no == "si") {
                put(JSONObject().apply {
                    put("type", "text")
                    put("text", telefonoRecord.var2 ?: "--")
                })
            }
        }
        // The body component is added only when at least one flag was "si". An empty parameter
        // list leaves the body out entirely.
        if (bodyParametros.length() > 0) {
            put(JSONObject().apply {
                put("type", "body")
                put("parameters", bodyParametros)
            })
        }
    }

    val jsonPayload = JSONObject().apply {
        put("messaging_product", "whatsapp")
        put("to", telefonoRecord.telefono)
        put("type", "template")
        put("template", JSONObject().apply {
            put("name", telefonoRecord.plantilla)
            put("language", JSONObject().apply {
                // A null lengua falls back to es_mx.
                put("code", telefonoRecord.lengua ?: "es_mx")
            })
            put("components", componentesJson)
        })
    }
    val body = jsonPayload.toString().toRequestBody(
        "application/json; charset=utf-8".toMediaType()
    )
    // The phone number id goes in the path and tokenWa goes in a Bearer header.
    val req = Request.Builder()
        .url("https://graph.facebook.com/v17.0/$telefonoIdWa/messages")
        .addHeader("Authorization", "Bearer $tokenWa")
        .post(body)
        .build()
    try {
        // use closes the response after the body string has been read into SentResult.
        client.newCall(req).execute().use { resp ->
            SentResult(
                telefonoRecord.telefono,
                telefonoRecord.plantilla,
                resp.isSuccessful,
                resp.code,
                resp.body?.string()
            )
        }
    } catch (e: Exception) {
        // Network or IO failures report code -1 and put the exception message where the response
        // body would go.
        SentResult(telefonoRecord.telefono, telefonoRecord.plantilla, false, -1, e.message)
    }
}
