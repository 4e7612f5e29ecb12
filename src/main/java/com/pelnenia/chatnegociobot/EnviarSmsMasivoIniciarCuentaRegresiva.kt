package com.pelnenia.chatnegociobot

import android.telephony.SmsManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Iniciamos una cuenta regresiva (SmsCuentaRegresivaTimer) y reflejamos en tvMuestraReg
 * cuántos mensajes faltan. Al terminar cada cuenta se envía UN solo SMS y se programa la
 * siguiente; al completar, se genera el reporte final con todos los mensajes en JSON.
 */
fun enviarSmsMasivoIniciarCuentaRegresiva(
    indiceActual: Ref.IntRef,
    total: Int,
    holder: CategoriasAdapter.VH,
    mensajesArray: JSONArray,
    activity: AppCompatActivity,
    adapter: CategoriasAdapter,
    idCategoria: Int,
    enviados: Ref.IntRef,
    telefonos: List<TelefonoRecord>,
    smsTextos: List<String>,
    smsManager: SmsManager
) {
    // This is the loop's exit: the next message is scheduled from the timer's onFinish, and
    // reaching total clears the flag and sends the report once.
    if (indiceActual.element >= total) {
        // Se terminaron de enviar todos
        holder.smsSending = false
        // smsSending is cleared before the report goes out, so the row no longer counts as sending
        // while it is sent.
        enviarSmsMasivoEnviarReporteFinal(mensajesArray, activity, adapter, idCategoria, holder, enviados, total)
        return
    }

    holder.smsSending = true
    holder.tvMuestraReg.visibility = View.VISIBLE
    // Podemos mostrar un icono de "pausa" mientras se envía
    holder.ivWhats.setImageResource(R.drawable.ic_pause_red)
    // This shows how many are left, not how many were sent: with total 3 and indiceActual 1 it
    // shows "2".
    holder.tvMuestraReg.text = (total - indiceActual.element).toString()

    // Cancelamos si ya había un timer previo
    holder.smsTimer?.cancel()
    // Cancelling first keeps a single countdown per holder. Otherwise two timers could each send
    // and both advance indiceActual.
    holder.smsTimer = SmsCuentaRegresivaTimer(
        holder, telefonos, indiceActual, smsTextos, smsManager, enviados, mensajesArray,
        activity, adapter, idCategoria, total
    ).start()
}
