/*
 * Loads quick replies from the API, shows only those with activo == 1 in a dialog, and toasts on
 * failure; a spinner stays visible during the call.
 */
package com.pelnenia.chatnegociobot

import android.view.View
import android.widget.Toast

suspend fun MensajesClienteActivity.obtenerShortcodes(
    username: String,
    password: String,
    idToken: String
) {
    try {
        progressUploading.visibility = View.VISIBLE

        val lista = api.obtenerShortcodes(
            username = username,
            password = password,
            idToken = idToken
        )

        val activos = lista.filter { it.activo == 1 }
        mostrarDialogShortcodes(activos)

    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(
            this,
            "Error al cargar respuestas rápidas.",
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        // Runs on success or failure: hides the spinner and re-enables the message field,
        // restoring its saved key listener.
        progressUploading.visibility = View.GONE

        editNuevoMensaje.isEnabled = true
        editNuevoMensaje.keyListener = originalKeyListener
        editNuevoMensaje.isCursorVisible = true
        editNuevoMensaje.requestFocus()
    }
}
