/*
 * Pushes the edited customer name for telefonoWa through api and reports the outcome in a toast.
 * Whatever happens, the finally block leaves this screen, and goes back to ListaTelefonos first
 * when the screen was opened from a notification.
 */
package com.pelnenia.chatnegociobot

import android.content.Intent
import android.widget.Toast

/**
 * Saves the new customer name, then always closes this screen; when the request throws, a toast
 * says the name was not saved.
 */
suspend fun MensajesClienteActivity.actualizarNombreClienteYCerrar(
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

        runOnUiThread {
            Toast.makeText(
                this@actualizarNombreClienteYCerrar,
                "Nombre del cliente actualizado",
                Toast.LENGTH_SHORT
            ).show()
        }

    } catch (e: Exception) {

        e.printStackTrace()
        Toast.makeText(
            this@actualizarNombreClienteYCerrar,
            "Error al actualizar el nombre: ${e.message}",
            Toast.LENGTH_LONG
        ).show()

    } finally {
        // Finishing alone would leave no list beneath a screen opened from a notification, so
        // ListaTelefonos is started first; CLEAR_TOP drops anything stacked above an existing
        // instance of it.
        if (abiertaDesdeNotificacion) {
            val intent = Intent(this@actualizarNombreClienteYCerrar, ListaTelefonos::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        // Sitting in finally, this runs after both the success and the error toast.
        finish()
    }
}
