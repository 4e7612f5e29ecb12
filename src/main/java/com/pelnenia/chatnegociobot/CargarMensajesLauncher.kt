/*
 * Suspending extension that only delegates to cargarMensajes on the activity.
 */
package com.pelnenia.chatnegociobot

suspend fun MensajesClienteActivity.cargarMensajesLauncher() {
    cargarMensajes()
}
