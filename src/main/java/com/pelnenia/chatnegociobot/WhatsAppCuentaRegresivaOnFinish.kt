package com.pelnenia.chatnegociobot

import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Handles the end of one WhatsApp countdown. It sends the template synchronously to tr, records
 * the result in the report and advances the shared index. It then either starts the next countdown
 * or, if holder.smsSending is false, sends the final report. The same smsSending flag that cancels
 * SMS runs also cancels WhatsApp runs.
 */
suspend fun whatsAppCuentaRegresivaOnFinish(
    adapter: CategoriasAdapter,
    holder: CategoriasAdapter.VH,
    tr: TelefonoRecord,
    config: EmpresaConfig,
    enviados: Ref.IntRef,
    indiceActual: Ref.IntRef,
    mensajesArray: JSONArray,
    total: Int,
    activity: AppCompatActivity,
    idCategoria: Int,
    telefonos: List<TelefonoRecord>
) {
    val res = adapter.sendWhatsAppTemplateSync(config.telefonoid_wa, config.token_wa, tr)
    // Only results with success set count as sent, but failures still get a report entry and still
    // advance the index.
    if (res.success) enviados.element++
    enviarWhatsAppMasivoAgregarMensajeAlReporte(adapter, mensajesArray, tr, res)
    indiceActual.element++
    if (holder.smsSending) {
        enviarWhatsAppMasivoIniciarCuentaRegresivaWhats(indiceActual, total, holder, mensajesArray, activity, adapter, idCategoria, enviados, telefonos, config)
    } else {
        enviarWhatsAppMasivoEnviarReporteFinal(mensajesArray, activity, adapter, idCategoria, holder, enviados, total)
    }
}
