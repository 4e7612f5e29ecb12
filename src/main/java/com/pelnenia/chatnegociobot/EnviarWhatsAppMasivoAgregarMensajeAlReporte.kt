/*
 * Builds one report row for a WhatsApp send from the template data and the SentResult, and appends
 * it to mensajesArray for the final report. It makes the same encoded template link as the SMS
 * row, and also records the message id and the raw response body.
 */
package com.pelnenia.chatnegociobot

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Agrega un registro al array con la info de lo que respondió Meta (WhatsApp).
 */
fun enviarWhatsAppMasivoAgregarMensajeAlReporte(
    adapter: CategoriasAdapter,
    mensajesArray: JSONArray,
    tr: TelefonoRecord,
    res: SentResult
) {
    val plantilla = tr.plantilla
    val varText1 = tr.var1.orEmpty()
    val varText2 = tr.var2.orEmpty()

    val encodedPlantilla = URLEncoder.encode(plantilla, "UTF-8")
    val encodedVar1 = URLEncoder.encode(varText1, "UTF-8")
    val encodedVar2 = URLEncoder.encode(varText2, "UTF-8")
    val abrirPlantilla = "/ver-sms-plantilla?plantilla=$encodedPlantilla&var1=$encodedVar1&var2=$encodedVar2"
    val anchor = "<a href=\"$abrirPlantilla\" data-abrir-en-popup style=\"color: #d7e7f8;\" target=\"_blank\">plantilla:$plantilla</a>"

    // Stays empty when the body is null, is not JSON, or lacks a messages array with an id in its
    // first element; the failure is swallowed, so the row is still added.
    var realMessageId = ""
    try {
        // Tratamos de extraer "messages[0].id"
        val rjson = JSONObject(res.body ?: "")
        val arr = rjson.getJSONArray("messages")
        realMessageId = arr.getJSONObject(0).getString("id")
    } catch (ignore: Exception) {}

    val objElem = JSONObject().apply {
        put("id_usuario_destino", tr.id)
        put("plantilla", anchor)
        put("telefonoid_wa", tr.telefonoid_wa)
        put("id_wa", realMessageId)
        put("id_plantilla", tr.plantilla_id)
        put("telefono_envia", tr.telefono)
        put("estado", if (res.success) "Enviado" else "Error")
        put("respuesta_meta", res.body ?: JSONObject.NULL)
    }
    mensajesArray.put(objElem)
}
