/*
 * Immutable record of a membership id, its remaining days and its level.
 */
package com.pelnenia.chatnegociobot

data class MembershipStatusResponse(
    val membership_id: Int,
    val dias_falta: Int,
    val nivel: String
)
