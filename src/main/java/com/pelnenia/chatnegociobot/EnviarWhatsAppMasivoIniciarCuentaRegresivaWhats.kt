package com.pelnenia.chatnegociobot

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Similar a la lógica de SMS: un WhatsAppCountDownTimer de 500 ms antes de mandar un solo
 * WhatsApp a la vez. Luego generamos el reporte final.
 */
fun enviarWhatsAppMasivoIniciarCuentaRegresivaWhats(
    indiceActual: Ref.IntRef,
    total: Int,
    holder: CategoriasAdapter.VH,
    mensajesArray: JSONArray,
    activity: AppCompatActivity,
    adapter: CategoriasAdapter,
    idCategoria: Int,
    enviados: Ref.IntRef,
    telefonos: List<TelefonoRecord>,
    config: EmpresaConfig
) {
    // Reaching total ends the chain. smsSending is cleared before the report is built, the same as
    // in the SMS flow.
    if (indiceActual.element >= total) {
        holder.smsSending = false
        enviarWhatsAppMasivoEnviarReporteFinal(mensajesArray, activity, adapter, idCategoria, holder, enviados, total)
        return
    }

    holder.smsSending = true
    holder.tvMuestraReg.visibility = View.VISIBLE
    holder.ivWhats.setImageResource(R.drawable.ic_pause_red)
    // This is the remaining count: with total 3 and indiceActual 0 it shows "3".
    holder.tvMuestraReg.text = (total - indiceActual.element).toString()

    // smsTimer is the same field the SMS flow uses, so this also cancels a pending SMS countdown
    // on this row.
    holder.smsTimer?.cancel()
    holder.smsTimer = WhatsAppCountDownTimer(
        holder, telefonos, indiceActual, activity, mensajesArray, adapter, idCategoria,
        enviados, total, config
    ).start()
}
