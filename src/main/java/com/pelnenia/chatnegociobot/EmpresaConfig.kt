/*
 * Pairs the token_wa and telefonoid_wa strings into one immutable value.
 */
package com.pelnenia.chatnegociobot

data class EmpresaConfig(
    val token_wa: String,
    val telefonoid_wa: String
)
