/*
 * Immutable record of one message: received and sent text, a status, and wa identifiers and
 * context.
 */
package com.pelnenia.chatnegociobot

data class Mensaje(
    val id: Int,
    val fecha_hora: String,
    val mensaje_recibido: String?,
    val mensaje_enviado: String?,
    val status: String?, // puede ser null
    val id_wa: String?,
    val timestamp_wa: Long,
    val id_contexto_wa: String?,
    val texto_contextual: String?
)
