package com.pelnenia.chatnegociobot

import android.widget.Toast

/**
 * Unlike the closing variant, this keeps the screen open; failures are only logged, with no user
 * message.
 */
suspend fun MensajesClienteActivity.actualizarNombreClienteConToast(
    username: String,
    password: String,
    idToken: String,
    nuevoNombre: String
) {
    try {

        api.actualizarNombreCliente(
            username = username,
            password = password,
            idToken = idToken,
            telefonoWa = telefonoWa,
            nuevoNombre = nuevoNombre
        )

        Toast.makeText(
            this@actualizarNombreClienteConToast,
            "Nombre del cliente actualizado",
            Toast.LENGTH_SHORT
        ).show()

    } catch (e: Exception) {
        e.printStackTrace()
    }
}
