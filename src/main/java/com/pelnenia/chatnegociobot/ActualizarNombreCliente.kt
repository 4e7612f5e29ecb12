/*
 * Sends a new client name for telefonoWa to the API and confirms with a toast.
 */
package com.pelnenia.chatnegociobot

import android.widget.Toast

private suspend fun MensajesClienteActivity.actualizarNombreCliente(
    username: String,
    password: String,
    idToken: String,
    nuevoNombre: String
) {
    // Exceptions propagate to the caller and skip the toast.
    api.actualizarNombreCliente(
        username = username,
        password = password,
        idToken = idToken,
        telefonoWa = telefonoWa,
        nuevoNombre = nuevoNombre
    )
    Toast.makeText(this, "Nombre del cliente actualizado", Toast.LENGTH_SHORT).show()
}
