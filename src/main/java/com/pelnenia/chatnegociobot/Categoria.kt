/*
 * Data holder for one category; field names stay snake_case, and all but id, categoria_nombre and
 * categoria_activo accept null.
 */
package com.pelnenia.chatnegociobot

data class Categoria(
    val id: Int,
    val categoria_nombre: String,
    val categoria_activo: String,
    val plantilla_id: Int?,
    val plantilla_nombre: String?,
    val telefono_envia: String?,
    val wa_o_sms: String?,
    val text_sms: String?,
    val text_sms2: String?,
    val text_sms3: String?,
    val text_sms4: String?
)
