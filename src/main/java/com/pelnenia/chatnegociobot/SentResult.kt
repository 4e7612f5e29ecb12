package com.pelnenia.chatnegociobot

// holds result of each send attempt
data class SentResult(
    val telefono: String,
    val plantilla: String,
    val success: Boolean,
    val code: Int,
    val body: String?
)
