/*
 * Reports the result of one WhatsApp template HTTP request as a Toast naming the number or the
 * error. Nothing is shown when the context is not an Activity, because runOnUiThread is needed to
 * post the Toast.
 */
package com.pelnenia.chatnegociobot

import android.app.Activity
import android.content.Context
import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class WhatsAppTemplateCallback(
    private val context: Context,
    private val telefonoRecord: TelefonoRecord
) : Callback {

    override fun onFailure(call: Call, e: IOException) { // en caso de falla
        if (context is Activity) {
            context.runOnUiThread {
                Toast.makeText(context, "Error red: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read on the OkHttp callback thread before switching threads, and it can be
        // consumed only once.
        val respBody = response.body?.string()
        if (context is Activity) {
            context.runOnUiThread {
                if (response.isSuccessful) {
                    Toast.makeText(context, "Enviado OK a ${telefonoRecord.telefono}", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Err ${response.code}: $respBody", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
