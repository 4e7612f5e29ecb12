/*
 * Finishes a bulk WhatsApp run. It posts the report payload to the same endpoint as the SMS
 * report, on the IO dispatcher. It then restores the send icon, hides the progress text and shows
 * a WhatsApp summary dialog. Any exception from the upload is ignored, so the dialog appears even
 * when the report never reaches the server. The view work after withContext must run on the main
 * thread.
 */
package com.pelnenia.chatnegociobot

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun whatsAppReporteFinal(
    holder: CategoriasAdapter.VH,
    activity: AppCompatActivity,
    enviados: Ref.IntRef,
    total: Int,
    payload: JSONObject,
    adapter: CategoriasAdapter
) {
    withContext(Dispatchers.IO) {
        try {
            val reqBody = payload.toString().toRequestBody(
                "application/json; charset=utf-8".toMediaType()
            )
            val request = Request.Builder()
                .url("https://servidor.example/wp-json/app/v1/mensajes_enviados")
                .post(reqBody)
                .build()
            // The call blocks until the response arrives, and close() frees it unread.
            adapter.client.newCall(request).execute().close()
        } catch (_: Exception) {
        }
    }
    holder.ivWhats.isEnabled = true
    holder.tvMuestraReg.visibility = View.GONE
    holder.ivWhats.setImageResource(R.drawable.ic_whatsapp_send)
    AlertDialog.Builder(activity)
        .setTitle("Envío WhatsApp completado")
        .setMessage("Se enviaron ${enviados.element} mensajes de $total")
        .setPositiveButton("OK") { d, _ -> d.dismiss() }
        .show()
}
