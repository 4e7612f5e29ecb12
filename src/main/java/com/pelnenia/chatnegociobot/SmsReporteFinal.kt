/*
 * Finishes a bulk SMS run. It first posts the report payload as JSON on the IO dispatcher. After
 * withContext returns, it re-enables the send icon, hides the progress text and shows a summary
 * dialog. Any exception from the upload is swallowed, so the UI reset and the dialog happen either
 * way. The view work runs on the caller's context, so the caller must be on the main thread.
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

suspend fun smsReporteFinal(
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
            // execute() blocks, which is why it runs on the IO dispatcher; close() releases the
            // response, and its status is never read.
            adapter.client.newCall(request).execute().close()
        } catch (_: Exception) {
        }
    }
    holder.ivWhats.isEnabled = true
    holder.tvMuestraReg.visibility = View.GONE
    holder.ivWhats.setImageResource(R.drawable.ic_whatsapp_send)
    AlertDialog.Builder(activity)
        .setTitle("Envío SMS completado")
        .setMessage("Se enviaron ${enviados.element} SMS de $total")
        .setPositiveButton("OK") { d, _ -> d.dismiss() }
        .show()
}
