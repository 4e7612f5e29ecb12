/*
 * One entry of the list that getConversaciones returns; every field is a string.
 */
package com.pelnenia.chatnegociobot

data class Cliente(
    val telefono_mostrar: String,
    val telefono_wa: String,
    val phone_number_id: String,
    val tipo_red: String,
    val fijado: String,
    val ultima_fecha: String
)
