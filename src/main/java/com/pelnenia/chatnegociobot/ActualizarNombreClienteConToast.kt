package com.pelnenia.chatnegociobot

import android.widget.Toast

/**
 * Unlike the closing variant, this keeps the screen open; a failure is logged and shown in a toast.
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
        Toast.makeText(
            this@actualizarNombreClienteConToast,
            "Error al actualizar el nombre: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
