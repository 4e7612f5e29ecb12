/*
 * Sends the bot toggle for this activity's telefonoWa to the API; failures are only printed.
 */
package com.pelnenia.chatnegociobot

suspend fun MensajesClienteActivity.actualizarEstadoBot(
    username: String,
    password: String,
    idToken: String,
    isChecked: Boolean
) {
    try {
        // isChecked becomes botActivo 1 or 0; tiempoMin is always 60.
        api.actualizarEstadoBot(
            username = username,
            password = password,
            idToken = idToken,
            telefonoWa = telefonoWa,
            botActivo = if (isChecked) 1 else 0,
            tiempoMin = 60
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
