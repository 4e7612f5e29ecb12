/*
 * Asks the API to mark the message with this idWa as seen. Any exception is only logged, so
 * callers get no error.
 */
package com.pelnenia.chatnegociobot

import android.util.Log

suspend fun MensajesClienteActivity.marcarVistoMensaje(
    username: String,
    password: String,
    idToken: String,
    idWa: String
) {
    try {
        api.marcarVistoPorIdWa(username, password, idToken, idWa)

        Log.d("MensajeVisto", "Estado actualizado para idWa=$idWa")
    } catch (e: Exception) {
        Log.e("MensajeVisto", "Error al marcar visto: ${e.message}")
    }
}
