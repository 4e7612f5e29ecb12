/*
 * Immutable user record; telefono and codigo are the only nullable fields.
 */
package com.pelnenia.chatnegociobot

data class WPUser(
    val id: Int,
    val name: String,
    val email: String,
    val roles: List<String>,
    val telefono: String?,
    val codigo: String?
)
