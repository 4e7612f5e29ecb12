/*
 * Deletes a server file by relative path using credentials read from login_prefs, and shows
 * failures as toasts on the main thread.
 */
package com.pelnenia.chatnegociobot

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MensajesClienteActivity.borrarArchivo(relativePath: String) {
    val prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
    val user = prefs.getString("username", "") ?: ""
    val pass = prefs.getString("password", "") ?: ""
    val idToken = prefs.getString("id_token", "") ?: ""

    try {
        val resp = api.deleteFile(user, pass, idToken, relativePath)

        // Counts as failure when the HTTP status fails or the body's success is not true,
        // including a null body.
        if (!resp.isSuccessful || resp.body()?.success != true) {
            // Prefers the raw error body, else the body's message; when both are null the toast
            // shows "null".
            val err = resp.errorBody()?.string() ?: resp.body()?.message

            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@borrarArchivo,
                    "Error borrando: $err",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(
                this@borrarArchivo,
                "Error de red al borrar archivo",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
