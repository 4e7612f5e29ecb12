/*
 * Loads a category's phone numbers, drops those already sent, and asks the user on the main thread
 * to confirm a bulk SMS or WhatsApp send. The two lists and, for WhatsApp, the company
 * configuration are fetched first, since the caller's coroutine must suspend for them. SMS
 * confirmations estimate the duration and embed a pause icon in the text. Every outcome (no
 * numbers, accept, cancel, back, error) hides holder.root and pbGlobal and re-enables ivWhats.
 */
package com.pelnenia.chatnegociobot

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CategoriasAdapter.cargarYConfirmarEnvio(
    c: Categoria,
    esSms: Boolean,
    activity: AppCompatActivity,
    holder: CategoriasAdapter.VH
) {
    try {
        val todos = service.getTelefonosByCategory(username, password, id_token, c.id)
        val enviados = service.getTelefonosEnviadosByCategory(username, password, id_token, c.id)
        // Entries whose telefono_envia is null are skipped, and the set makes each membership
        // check in the filter constant time.
        val telefonosEnviados = enviados.mapNotNull { it.telefono_envia }.toSet()
        val telefonos = todos.filter { it.telefono !in telefonosEnviados }
        // Only the WhatsApp path fetches the configuration, which is why the WhatsApp branch below
        // can dereference it with !!.
        val config = if (esSms) null else service.getConfiguracion(username, password, id_token)

        // Volver al hilo principal
        withContext(Dispatchers.Main) {
            // The row is reset in the dismiss listener, so both Aceptar and back restore it.
            if (telefonos.isEmpty()) {
                AlertDialog.Builder(activity)
                    .setTitle("Aviso")
                    .setMessage("No hay números nuevos a enviar en esta categoría.")
                    .setPositiveButton("Aceptar") { dlg, _ -> dlg.dismiss() }
                    .setOnDismissListener {
                        holder.pbGlobal.visibility = View.GONE
                        holder.root.visibility = View.GONE
                        holder.ivWhats.isEnabled = true
                    }
                    .show()
            } else {
                val mensajeConfirmacion = if (esSms) {
                    // The estimate is 7 seconds per number; 520 numbers give 3640 s, which splits
                    // into 1 h, 0 min and 40 s and prints as "1 h 40 s".
                    val totalSegundos = telefonos.size * 7L

                    val horas   = totalSegundos / 3600
                    val minutos = (totalSegundos % 3600) / 60
                    val segundos= totalSegundos % 60

                    val partes = mutableListOf<String>()
                    if (horas   > 0) partes.add("$horas h")
                    if (minutos > 0) partes.add("$minutos min")
                    // Seconds are also written when no other part was added, so the text is never
                    // empty.
                    if (segundos> 0 || partes.isEmpty()) partes.add("$segundos s")

                    val tiempoTexto = partes.joinToString(" ")

                    // SpannableStringBuilder con icono
                    val builder = SpannableStringBuilder()
                    builder.append("Se enviarán ${telefonos.size} SMS.\n")
                    builder.append("El envío tardará aproximadamente $tiempoTexto.\n")
                    builder.append("Durante el envío puedes volver a tocar el ")

                    // Inserto el icono
                    val start = builder.length
                    // The ImageSpan replaces exactly this one character, from start to start + 1.
                    builder.append(" ") // Placeholder para span
                    val icon = ContextCompat.getDrawable(activity, R.drawable.ic_pause_red)
                    // Without bounds the drawable would draw with zero size; if the drawable is
                    // null the placeholder stays a plain space.
                    icon?.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                    icon?.let {
                        val imageSpan = ImageSpan(it, ImageSpan.ALIGN_BOTTOM)
                        builder.setSpan(imageSpan, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    builder.append(" para detenerlo.\n")
                    builder.append("¿Deseas continuar?")
                    builder
                } else {
                    "Se enviarán ${telefonos.size} mensajes de WhatsApp. ¿Deseas continuar?"
                }

                AlertDialog.Builder(activity)
                    .setTitle("Confirmar envío")
                    .setMessage(mensajeConfirmacion)
                    .setPositiveButton("Aceptar") { dlg, _ ->
                        dlg.dismiss()
                        if (esSms) {
                            // The row is restored before the templates are checked, so it is
                            // already reset even when no variant has text.
                            holder.root.visibility     = View.GONE
                            holder.pbGlobal.visibility = View.GONE
                            holder.ivWhats.isEnabled   = true

                            // There are up to four variants; null and blank ones are dropped
                            // before sending.
                            val smsTextos = listOfNotNull(
                                c.text_sms,
                                c.text_sms2,
                                c.text_sms3,
                                c.text_sms4
                            ).filter { it.isNotBlank() }

                            if (smsTextos.isEmpty()) {
                                Toast.makeText(
                                    activity,
                                    "La plantilla SMS no tiene variantes con contenido.",
                                    Toast.LENGTH_LONG
                                ).show()
                                // This leaves only the button lambda, so nothing is sent.
                                return@setPositiveButton
                            }
                            enviarSmsMasivo(activity, telefonos, smsTextos, holder, c.id)

                        } else {
                            holder.root.visibility     = View.GONE
                            holder.pbGlobal.visibility = View.GONE
                            holder.ivWhats.isEnabled   = true
                            // config is non-null here because it was fetched whenever esSms is
                            // false.
                            enviarWhatsAppMasivo(activity, telefonos, config!!, holder, c.id)
                        }
                    }
                    .setNegativeButton("Cancelar") { d, _ ->
                        d.dismiss()
                        holder.pbGlobal.visibility = View.GONE
                        holder.root.visibility = View.GONE
                        holder.ivWhats.isEnabled = true
                    }
                    // Back or a touch outside restores the row as Cancelar does
                    .setOnCancelListener {
                        holder.pbGlobal.visibility = View.GONE
                        holder.root.visibility = View.GONE
                        holder.ivWhats.isEnabled = true
                    }
                    .show()
            }
        }
    } catch (e: Exception) {
        // Only the exception message is shown; the row controls are reset the same way as on
        // cancel, back on the main thread like the dialogs above.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            holder.pbGlobal.visibility = View.GONE
            holder.root.visibility = View.GONE
            holder.ivWhats.isEnabled = true
        }
    }
}
