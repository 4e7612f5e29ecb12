/*
 * Sends a reply to the current customer through api.enviarMensaje and, on success, appends it to
 * the conversation as a right-aligned bubble. The request carries the network type, the page ids
 * and tokens for each network, any quoted reply context and the name currently typed in
 * editNombreCliente. A rejected response opens a dialog with selectable error text, while a thrown
 * exception shows a toast. In every case the finally block hides the upload progress and restores
 * the input's original key listener, cursor and focus, so the field is editable again.
 */
package com.pelnenia.chatnegociobot

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun MensajesClienteActivity.enviarMensajeCliente(
    username: String,
    password: String,
    idToken: String,
    telefonoId: String,
    texto: String,
    fbPageId: String,
    igPageId: String,
    tokenWa: String,
    tokenFb: String,
    tokenIg: String,
    videoCompatibleStr: String
) {
    try {

        // The trimmed name goes out with every message, so editing the field updates the name
        // without a separate call.
        val nombreClienteActualizado = editNombreCliente.text.toString().trim()

        // Line breaks are sent as a backslash followed by n, and an absent reply context is sent
        // as empty strings.
        val response = api.enviarMensaje(
            username = username,
            password = password,
            idToken = idToken,
            telefonoIdWa = telefonoId,
            telefonoCliente = telefonoWa,
            enviado = texto.replace("\n", "\\n"),
            type = tipoEnvio,
            tipoRed = tipo_red,
            fbPageId = fbPageId,
            igPageId = igPageId,
            tokenWa = tokenWa,
            tokenFb = tokenFb,
            tokenIg = tokenIg,
            videoCompatible = videoCompatibleStr,
            idContextoWa = replyContextWaId ?: "",
            textoContextual = replyContextText ?: "",
            nombreCliente = nombreClienteActualizado
        )

        // Both must hold: an HTTP success whose body status is anything else still goes to the
        // error dialog.
        if (response.isSuccessful && response.body()?.status == "success") {

            // Clearing the context keeps the next message from being sent as a reply to the same
            // one.
            replyContextWaId = null
            replyContextText = null
            replyPreview.visibility = View.GONE

            editNuevoMensaje.setText("")
            editNuevoMensaje.isEnabled = true

            // The time shown is the device's local time when the response arrives, not a time from
            // the server.
            val fechaActual = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val textoConFecha = "$texto\n$fechaActual"

            val item = createMessageView(textoConFecha, true)

            // A full-width row with END gravity pushes the bubble to the right edge.
            val fila = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
            }

            fila.addView(item)
            contenedorMensajes.addView(fila)

            val scrollView = findViewById<ScrollView>(R.id.scrollViewMensajes)
            // Posting defers the scroll until after layout, so the new row is already counted in
            // the scroll height.
            scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }

            btnPlayAudio.visibility = View.GONE

        } else {
            editNuevoMensaje.isEnabled = true
            // The error body wins, then the body's response field, then a fixed fallback.
            val errorBody = response.errorBody()?.string() ?: response.body()?.response ?: "Error desconocido"
            val messageView = TextView(this@enviarMensajeCliente).apply {
                text = errorBody
                setTextIsSelectable(true)
                setPadding(32, 24, 32, 24)
            }
            AlertDialog.Builder(this@enviarMensajeCliente)
                .setTitle("Error al enviar")
                .setView(messageView)
                .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                .show()
        }

    } catch (e: Exception) {
        editNuevoMensaje.isEnabled = true
        Toast.makeText(
            this@enviarMensajeCliente,
            "Error de red: ${e.message}",
            Toast.LENGTH_SHORT
        ).show()

    } finally {
        // These steps run after success, rejection and exception alike.
        progressUploading.visibility = View.GONE
        editNuevoMensaje.isEnabled = true
        editNuevoMensaje.keyListener = originalKeyListener
        editNuevoMensaje.isCursorVisible = true
        editNuevoMensaje.requestFocus()
    }
}
