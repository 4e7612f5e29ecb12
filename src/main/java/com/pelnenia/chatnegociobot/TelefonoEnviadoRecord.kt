/*
 * Wraps a nullable phone number returned by the sent-per-category call.
 */
package com.pelnenia.chatnegociobot

data class TelefonoEnviadoRecord(
    val telefono_envia: String?
)
