/*
 * Runs one step of a WhatsApp bulk send after a single 500 ms delay. When it finishes, it either
 * sends the final report, if holder.smsSending has been cleared, or takes the number at
 * indiceActual and launches whatsAppCuentaRegresivaOnFinish in the activity's lifecycle scope. The
 * current index and the sent count are shared Ref.IntRef objects, so changes made by the called
 * functions are visible through this timer's references.
 */
package com.pelnenia.chatnegociobot

import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class WhatsAppCountDownTimer(
    private val holder: CategoriasAdapter.VH,
    private val telefonos: List<TelefonoRecord>,
    private val indiceActual: Ref.IntRef,
    private val activity: AppCompatActivity,
    private val mensajesArray: JSONArray,
    private val adapter: CategoriasAdapter,
    private val idCategoria: Int,
    private val enviados: Ref.IntRef,
    private val total: Int,
    private val config: EmpresaConfig
) : CountDownTimer(500, 500) {
    /**
     * Only the end of the interval matters, so ticks do nothing.
     */
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        if (!holder.smsSending) {
            enviarWhatsAppMasivoEnviarReporteFinal(mensajesArray, activity, adapter, idCategoria, holder, enviados, total)
            return
        }

        // indiceActual must be inside telefonos here, or this throws IndexOutOfBoundsException.
        val tr = telefonos[indiceActual.element]
        activity.lifecycleScope.launch {
            whatsAppCuentaRegresivaOnFinish(
                adapter,
                holder,
                tr,
                config,
                enviados,
                indiceActual,
                mensajesArray,
                total,
                activity,
                idCategoria,
                telefonos
            )
        }
    }
}
