/*
 * Loads an older page of chat messages and prepends them to the history above what is already
 * shown. It reads credentials from preferences and passes ultimoId as the cursor to
 * api.obtenerMensajes. Each returned item's sent text becomes a right-aligned bubble, with status
 * ticks for the "wa" network. Its received text becomes a left bubble with a toggle that reveals a
 * reply button, which fills the activity's reply fields. Afterwards it lowers ultimoId and
 * restores the scroll offset so the visible content does not jump. The finally block resets
 * progressLoading and isLoadingMore whatever the outcome.
 */
package com.pelnenia.chatnegociobot

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

suspend fun MensajesClienteActivity.cargarMensajesBody() {
    // Missing keys become empty strings, and these are still sent to the API rather than stopping
    // the load.
    val prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
    val username = prefs.getString("username", "") ?: ""
    val password = prefs.getString("password", "") ?: ""
    val idToken = prefs.getString("id_token", "") ?: ""

    // These are captured before any view is added, so the posted block can measure how much height
    // the prepended rows add.
    val scrollYBefore = scrollView.scrollY
    val heightBefore = contenedorMensajes.height

    try {
        val nuevos = api.obtenerMensajes(username, password, idToken, telefonoWa, ultimoId)

        // An item may carry a sent text, a received text or both, and each non-blank one gets its
        // own row.
        for (mensaje in nuevos) {
            if (!mensaje.mensaje_enviado.isNullOrBlank()) {
                // A null parse result makes !! throw, which jumps to the catch and abandons the
                // rest of the batch while rows already added stay. Milliseconds are divided by
                // 1000 because formatearTimestamp takes seconds.
                val timestampSec = sdf.parse(mensaje.fecha_hora)!!.time / 1000
                val fechaHora = formatearTimestamp(timestampSec)
                // Literal backslash-n sequences become real line breaks, and the formatted time
                // goes on its own last line.
                val envio = mensaje.mensaje_enviado.replace("\\n", "\n") + "\n" + fechaHora
                val tvEnviado = createMessageView(envio, isEnviado = true)

                // A full-width row with END gravity pushes the sent bubble and its ticks to the
                // right edge.
                val contenedorFila = LinearLayout(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.END
                }

                contenedorFila.addView(tvEnviado)
                if (tipo_red == "wa") {
                    if (!mensaje.status.isNullOrBlank()) {
                        val statusTextView = TextView(this).apply {
                            // Read and delivered show the same double tick and differ only in
                            // colour below (opaque blue versus grey). Failed shows red, and any
                            // other status gives empty text with colour 0, which is fully
                            // transparent.
                            text = when (mensaje.status) {
                                "read" -> "✔✔"
                                "delivered" -> "✔✔"
                                "failed" -> "❌"
                                else -> ""
                            }
                            setTextColor(
                                when (mensaje.status) {
                                    "read" -> 0xFF0000FF.toInt()
                                    "delivered" -> 0xFF888888.toInt()
                                    "failed" -> 0xFFFF0000.toInt()
                                    else -> 0
                                }
                            )
                            textSize = 12f
                            setPadding(8, 0, 0, 0)
                        }
                        contenedorFila.addView(statusTextView)
                    }
                }

                // Añadir al principio para conservar el orden original
                contenedorMensajes.addView(contenedorFila, 0)
            }

            // Both rows of one item are inserted at index 0, so the received row ends up above the
            // sent row. Across the batch, later (older) items end up higher.
            if (!mensaje.mensaje_recibido.isNullOrBlank()) {
                val timestampSec = sdf.parse(mensaje.fecha_hora)!!.time / 1000
                val fechaHora = formatearTimestamp(timestampSec)
                val recibido = mensaje.mensaje_recibido.replace("\\n", "\n") + "\n" + fechaHora
                val tvRecibido = createMessageView(recibido, isEnviado = false).apply {
                    // A generated id is required because the toggle button positions itself with
                    // END_OF and ALIGN_BOTTOM against this view.
                    id = View.generateViewId()
                }

                // ── contenedor “flotante” ───────────────────────────
                val contenedorFlotante = RelativeLayout(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    tag = mensaje.id_wa                    // se utiliza al responder
                }
                // la burbuja se ancla a la izquierda
                contenedorFlotante.addView(
                    tvRecibido,
                    RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                        // The 16dp value is converted to pixels; at density 2.0 this gives 32px at
                        // the start and 16px above and below.
                        val margin = (16 * resources.displayMetrics.density).toInt()
                        setMargins(margin, margin / 2, 0, margin / 2)
                    }
                )

                // ▼ botón toggle
                val toggleBtn = ImageButton(this).apply {
                    // The panel anchors to this id with END_OF and ALIGN_TOP, placing it to the
                    // right of the arrow.
                    id = View.generateViewId()
                    setImageResource(R.drawable.ic_arrow_drop_down)
                    // Removing the background, padding and minimum sizes shrinks the button to the
                    // bounds of its icon.
                    background = null
                    setPadding(0, 0, 0, 0)
                    minimumWidth = 0
                    minimumHeight = 0
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.END_OF, tvRecibido.id)
                        addRule(RelativeLayout.ALIGN_BOTTOM, tvRecibido.id)
                        val marginLeft = (4 * resources.displayMetrics.density).toInt()
                        setMargins(marginLeft, 0, 0, 0)
                    }
                }

                // a la derecha del globo
                contenedorFlotante.addView(toggleBtn)

                // ▼ panel con botón ↩️ (inicialmente GONE) …
                val panelRespuesta = LinearLayout(this).apply {
                    id = View.generateViewId()
                    orientation = LinearLayout.VERTICAL
                    visibility = View.GONE
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.END_OF, toggleBtn.id)
                        addRule(RelativeLayout.ALIGN_TOP, toggleBtn.id)
                        val marginLeft = (4 * resources.displayMetrics.density).toInt()
                        setMargins(marginLeft, 0, 0, 0)
                    }
                }

                val iconoResponder = Button(this).apply {
                    text = "↩️"   // emoji
                    setOnClickListener {
                        // Guardamos el wa-id del mensaje al que se está respondiendo
                        replyContextWaId = (contenedorFlotante.tag as? String)
                        replyContextText = mensaje.mensaje_recibido.trim()
                        txtReplyPreview.text = mensaje.mensaje_recibido.replace("\n", " ")   // 1 línea
                        replyPreview.visibility = View.VISIBLE
                        editNuevoMensaje.requestFocus()
                    }
                }
                panelRespuesta.addView(iconoResponder)
                contenedorFlotante.addView(panelRespuesta)

                // lógica toggle → show/hide panel
                toggleBtn.setOnClickListener {
                    // Each tap flips the panel between GONE and VISIBLE, so it starts hidden and
                    // opens on the first tap.
                    panelRespuesta.visibility =
                        if (panelRespuesta.visibility == View.GONE) View.VISIBLE else View.GONE
                }

                // al historial
                contenedorMensajes.addView(contenedorFlotante, 0)
            }
        }
        // An empty page leaves ultimoId as it was, so the next load asks for the same range again.
        if (nuevos.isNotEmpty()) {
            val mensajeMasViejo = nuevos.last() // el último será el más antiguo en orden DESC
            // The cursor only ever moves down; for example, with ultimoId 120 and an oldest id of
            // 101 it becomes 101, and a larger id is ignored.
            if (mensajeMasViejo.id < ultimoId) {
                ultimoId = mensajeMasViejo.id
            }
        }
        // Reposicionar el scrollY para que se mantenga en el mismo punto
        scrollView.post {
            val heightAfter = contenedorMensajes.height
            val diferenciaAltura = heightAfter - heightBefore
            scrollView.scrollTo(0, scrollYBefore + diferenciaAltura)
        }

    } catch (e: Exception) {
        // Any failure shows a short toast. Rows added before the error stay on screen and ultimoId
        // stays unchanged.
        Toast.makeText(this, "Error al cargar más mensajes", Toast.LENGTH_SHORT).show()
        e.printStackTrace()
    } finally {
        // Clearing isLoadingMore even on error lets a later scroll trigger another load.
        progressLoading.visibility = View.GONE
        isLoadingMore = false
    }
}
