/*
 * Bundles credentials, a phone number, and source and target column ids.
 */
package com.pelnenia.chatnegociobot

data class MovimientoRequest(
    val username: String,
    val password: String,
    val telefono: String,
    val source_column_id: Int,
    val target_column_id: Int
)
