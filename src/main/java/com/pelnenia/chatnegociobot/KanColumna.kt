/*
 * Holds a column's id, name and a mutable telefonos string, empty by default.
 */
package com.pelnenia.chatnegociobot

data class KanColumna(val id: Int, val nombre: String, var telefonos: String = "")
