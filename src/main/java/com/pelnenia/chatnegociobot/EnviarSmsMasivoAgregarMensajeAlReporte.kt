/*
 * Builds one report row for an SMS send and appends it to the shared mensajesArray, which the
 * final-report step later sends in one batch. The template name and both vars are URL-encoded into
 * an HTML link so the report can reopen the template. SMS rows have an empty id_wa and a null
 * respuesta_meta.
 */
package com.pelnenia.chatnegociobot

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Agrega un registro al array de mensajes para después generar el reporte.
 */
fun enviarSmsMasivoAgregarMensajeAlReporte(
    mensajesArray: JSONArray,
    tr: TelefonoRecord,
    estadoEnvio: String
) {
    val plantilla = tr.plantilla
    // A null var1 or var2 becomes an empty string, so the link always carries var1= and var2=
    // parameters.
    val varText1 = tr.var1.orEmpty()
    val varText2 = tr.var2.orEmpty()

    // Se arma el enlace html a "/ver-sms-plantilla" con sus vars encodeadas
    val encodedPlantilla = URLEncoder.encode(plantilla, "UTF-8")
    val encodedVar1 = URLEncoder.encode(varText1, "UTF-8")
    val encodedVar2 = URLEncoder.encode(varText2, "UTF-8")
    val abrirPlantilla = "/ver-sms-plantilla?plantilla=$encodedPlantilla&var1=$encodedVar1&var2=$encodedVar2"
    val anchor = "<a href=\"$abrirPlantilla\" data-abrir-en-popup style=\"color: #d7e7f8;\" target=\"_blank\">plantilla:$plantilla</a>"

    val objElem = JSONObject().apply {
        put("id_usuario_destino", tr.id)
        put("plantilla", anchor)
        put("telefonoid_wa", tr.telefonoid_wa)
        put("id_wa", "")
        put("id_plantilla", tr.plantilla_id)
        put("telefono_envia", tr.telefono)
        put("estado", estadoEnvio)
        put("respuesta_meta", JSONObject.NULL)
    }
    mensajesArray.put(objElem)
}
