package com.pelnenia.chatnegociobot

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construye el reporte final (JSON) con todos los mensajes que se fueron acumulando en
 * 'mensajesArray' y lo envía con smsReporteFinal.
 */
fun enviarSmsMasivoEnviarReporteFinal(
    mensajesArray: JSONArray,
    activity: AppCompatActivity,
    adapter: CategoriasAdapter,
    idCategoria: Int,
    holder: CategoriasAdapter.VH,
    enviados: Ref.IntRef,
    total: Int
) {
    // An empty array means nothing was attempted, so no report is sent.
    if (mensajesArray.length() == 0) return

    // The credentials travel in the report body itself, next to the collected messages.
    val jsonReporte = JSONObject().apply {
        put("username", adapter.username)
        put("password", adapter.password)
        put("id_token", adapter.id_token)
        put("id_categoria", idCategoria)
        put("wa_o_sms", "sms")
        put("messages", mensajesArray)
    }

    // The report runs in the activity's lifecycleScope, so it is cancelled if the activity is
    // destroyed before smsReporteFinal finishes.
    activity.lifecycleScope.launch {
        smsReporteFinal(holder, activity, enviados, total, jsonReporte, adapter)
    }
}
