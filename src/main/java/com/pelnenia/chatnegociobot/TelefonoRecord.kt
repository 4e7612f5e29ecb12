package com.pelnenia.chatnegociobot

// Record with variables + flags needed to build final body string
data class TelefonoRecord(
    val telefono: String,
    val plantilla: String,
    val lengua: String?,
    val nombre: String,
    val id: Int,
    val plantilla_id: Int,
    val telefonoid_wa: String,
    val var1: String?,
    val var2: String?,
    val url_imagen: String?,
    val url_video: String?,
    val nombre_si_no: String?,
    val var1_si_no: String?,
    val var2_si_no: String?,
)
