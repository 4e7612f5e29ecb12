/*
 * Sends one personalised SMS per recipient, with a seven-second countdown before each send. Each
 * timer sends one message and then calls enviarSmsMasivoIniciarCuentaRegresiva to start the next
 * timer, so the batch runs as a chain of timers rather than a loop. The shared IntRef counters
 * indiceActual and enviados carry progress from one timer to the next. holder.smsSending acts as
 * the cancel flag: when it reads false, the chain ends with enviarSmsMasivoEnviarReporteFinal.
 */
package com.pelnenia.chatnegociobot

import android.os.CountDownTimer
import android.telephony.SmsManager
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class SmsCuentaRegresivaTimer(
    private val holder: CategoriasAdapter.VH,
    private val telefonos: List<TelefonoRecord>,
    private val indiceActual: Ref.IntRef,
    private val smsTextos: List<String>,
    private val smsManager: SmsManager,
    private val enviados: Ref.IntRef,
    private val mensajesArray: JSONArray,
    private val activity: AppCompatActivity,
    private val adapter: CategoriasAdapter,
    private val idCategoria: Int,
    private val total: Int
) : CountDownTimer(7000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        // The flag is checked before sending, so a cancel during the wait skips this recipient
        // entirely.
        if (!holder.smsSending) {
            // Canceló durante la cuenta regresiva, enviar reporte final
            enviarSmsMasivoEnviarReporteFinal(mensajesArray, activity, adapter, idCategoria, holder, enviados, total)
            return
        }

        // Enviar SMS
        val tr = telefonos[indiceActual.element]
        var estadoEnvio: String
        try {
            estadoEnvio = "Enviado"
            // {{1}} gets nombre only when nombre_si_no is exactly "si", otherwise var1 or ""; e.g.
            // "Hola {{1}}" with "no" and a null var1 becomes "Hola ".
            val valor1 = if (tr.nombre_si_no == "si") tr.nombre else (tr.var1 ?: "")
            val valor2 = tr.var2 ?: ""
            // A template is picked at random for each message; an empty list throws here, inside
            // the try, and is recorded as "Error".
            val smsTextoBase = smsTextos.random()
            val mensajePersonalizado = smsTextoBase.replace("{{1}}", valor1).replace("{{2}}", valor2)
            smsManager.sendTextMessage(tr.telefono, null, mensajePersonalizado, null, null)
            // The counter rises only if sendTextMessage returns without throwing.
            enviados.element++
        } catch (e: Exception) {
            estadoEnvio = "Error"
        }

        // Agregar envío al reporte
        enviarSmsMasivoAgregarMensajeAlReporte(mensajesArray, tr, estadoEnvio)
        // The index advances whether the send succeeded or failed.
        indiceActual.element++

        // Continuar el loop o finalizar
        if (holder.smsSending) {
            enviarSmsMasivoIniciarCuentaRegresiva(indiceActual, total, holder, mensajesArray, activity, adapter, idCategoria, enviados, telefonos, smsTextos, smsManager)
        } else {
            enviarSmsMasivoEnviarReporteFinal(mensajesArray, activity, adapter, idCategoria, holder, enviados, total)
        }
    }
}
