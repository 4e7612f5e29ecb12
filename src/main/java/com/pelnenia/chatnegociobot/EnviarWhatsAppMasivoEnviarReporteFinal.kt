/*
 * Wraps the collected WhatsApp rows in a report object with the adapter's credentials, the
 * category id and wa_o_sms set to "wa". It hands that object to whatsAppReporteFinal in a
 * coroutine on the activity's lifecycle scope. An empty array returns early, so a run that
 * recorded nothing sends no report.
 */
package com.pelnenia.chatnegociobot

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Envía el reporte final (si hay mensajesArray no vacío) con whatsAppReporteFinal, con
 * wa_o_sms = "wa".
 */
fun enviarWhatsAppMasivoEnviarReporteFinal(
    mensajesArray: JSONArray,
    activity: AppCompatActivity,
    adapter: CategoriasAdapter,
    idCategoria: Int,
    holder: CategoriasAdapter.VH,
    enviados: Ref.IntRef,
    total: Int
) {
    if (mensajesArray.length() == 0) return
    val jsonReporte = JSONObject().apply {
        put("username", adapter.username)
        put("password", adapter.password)
        put("id_token", adapter.id_token)
        put("id_categoria", idCategoria)
        put("wa_o_sms", "wa")
        put("messages", mensajesArray)
    }
    activity.lifecycleScope.launch {
        whatsAppReporteFinal(holder, activity, enviados, total, jsonReporte, adapter)
    }
}
