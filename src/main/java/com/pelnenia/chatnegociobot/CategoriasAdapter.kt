package com.pelnenia.chatnegociobot

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.CountDownTimer
import android.telephony.SmsManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adaptador para mostrar y permitir interactuar con una lista de categorías.
 * [items] es la lista de objetos 'Categoria'.
 *
 * Cada categoría se muestra con un ícono (ivAccionWhatsApp) para iniciar el envío WA/SMS,
 * y un ícono de reporte (ivReporte) para abrir el reporte de envío de la categoría.
 *
 * Cuando el usuario pulsa el ícono de WhatsApp/SMS
 * -> si no está "enviando", se inicia el proceso, cambiando el icono a uno de "pausa".
 * -> si ya está "enviando", se detiene y vuelve el icono a su estado original y se oculta el TextView de cuenta regresiva.
 */
class CategoriasAdapter(
    private val items: List<Categoria>,
    val service: PelneNiaService,
    val username: String,
    val password: String,
    val id_token: String
) : RecyclerView.Adapter<CategoriasAdapter.VH>() {

    // Cliente OkHttp para llamadas a la API
    val client = OkHttpClient()

    /**
     * ViewHolder que representa a cada categoría en la lista,
     * con controles para enviar (ivAccionWhatsApp), ver reporte (ivReporte),
     * y visualizar el número de mensajes restantes (tvMuestraReg).
     *
     * El ViewHolder guarda referencia a:
     * - ivWhats: el icono para iniciar/detener el envío
     * - ivReporte: el icono para abrir el reporte en web
     * - tvCat, tvPlant, tvAct: para mostrar info de la categoría
     * - root y pbGlobal: overlay y progress bar de la actividad
     * - smsSending: bandera que indica si se está enviando
     * - smsTimer: referencia al contador en cuenta regresiva
     * - tvMuestraReg: TextView donde mostramos el conteo con CountDownTimer
     */
    inner class VH(view: View) : RecyclerView.ViewHolder(view) {

        val ivWhats: ImageView = view.findViewById(R.id.ivAccionWhatsApp)
        val ivReporte: ImageView = view.findViewById(R.id.ivReporte)
        val tvCat: TextView = view.findViewById(R.id.tvCategoria)
        val tvPlant: TextView = view.findViewById(R.id.tvPlantilla)
        val tvAct: TextView = view.findViewById(R.id.tvActivo)

        // The overlay and progress bar are looked up in the hosting Activity, not in the row, so
        // every row shares the same two views; this cast fails if the adapter is inflated with a
        // non-Activity context.
        val root: View = (view.context as Activity).findViewById(R.id.overlay)
        val pbGlobal: ProgressBar = (view.context as Activity).findViewById(R.id.pbGlobal)

        val tvMuestraReg: TextView = view.findViewById(R.id.tvMuestraReg)

        // smsSending and smsTimer live on the ViewHolder, so they follow the recycled view rather
        // than the category; onBindViewHolder resets both, which drops a running loop's visible
        // state when the row is rebound.
        var smsSending: Boolean = false
        var smsTimer: CountDownTimer? = null
    }

    // Creamos la vista para cada elemento (layout item_categoria.xml).
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_categoria, parent, false)
        return VH(v)
    }

    // Asignamos los datos de la categoría y manejamos eventos onClick
    // para ivAccionWhatsApp (enviar) y ivReporte (reporte).
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]

        // Muestra el nombre de la categoría
        holder.tvCat.text = c.categoria_nombre
        // Muestra el nombre de la plantilla o un guion si es null
        holder.tvPlant.text = c.plantilla_nombre ?: "—"
        // Muestra si está activa o no
        holder.tvAct.text = c.categoria_activo

        // Inicialmente, el TextView "tvMuestraReg" está vacío y oculto
        holder.tvMuestraReg.text = ""
        holder.tvMuestraReg.visibility = View.GONE
        // Reseteamos la bandera de "estar enviando"
        holder.smsSending = false
        // Cancelamos cualquier contador pendiente
        holder.smsTimer?.cancel()

        // El icono de WhatsApp/SMS se deja en su estado normal
        holder.ivWhats.setImageResource(R.drawable.ic_whatsapp_send)

        // Ajustar el color del texto según si la categoría es "si" o "no"
        val color = if (c.categoria_activo.equals("si", ignoreCase = true)) "#4CAF50" else "#F44336"
        holder.tvAct.setTextColor(Color.parseColor(color))

        /**
         * EVENTO Clic en ivAccionWhatsApp:
         * - Verifica la membresía Platinum o los días de prueba restantes,
         * - Alterna entre iniciar el envío o detenerlo, dependiendo del estado smsSending.
         *
         * El método 'enviarSmsMasivo' o 'enviarWhatsAppMasivo' se invoca al inicio
         * si no está "enviando".
         * Si ya está "enviando", lo detenemos.
         */
        holder.ivWhats.setOnClickListener {
            // Se obtiene la info de membresía desde las preferencias compartidas
            val prefs = holder.itemView.context.getSharedPreferences("login_prefs", AppCompatActivity.MODE_PRIVATE)
            val membershipId = prefs.getInt("membership_id", 0)
            val diasFalta = prefs.getInt("dias_falta", 0)

            // Verifica que la membresía sea Platinum (≥ 2) o que le quede al menos 1 día de prueba
            if (membershipId < 2 && diasFalta <= 0) {
                AlertDialog.Builder(holder.itemView.context)
                    .setTitle("Acceso restringido")
                    .setMessage("Para usar el envío masivo debes ser usuario Platinum o tener más de 1 día de prueba restante.")
                    .setPositiveButton("OK", null)
                    .show()
                return@setOnClickListener
            }

            val context = holder.itemView.context as AppCompatActivity
            // Any value other than "sms" (case-insensitive), including an empty one, selects
            // WhatsApp.
            val esSms = c.wa_o_sms.equals("sms", ignoreCase = true) // "sms" o cualquier otra cadena para WhatsApp

            // Si ya está "enviando", lo detenemos y volvemos al estado normal
            if (holder.smsSending) {
                holder.smsSending = false
                holder.ivWhats.setImageResource(R.drawable.ic_whatsapp_send)
                holder.tvMuestraReg.visibility = View.GONE
                Toast.makeText(context,
                    if (esSms) "Envío SMS detenido" else "Envío WhatsApp detenido",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // Si NO está enviando, mostramos el overlay y lanzamos el proceso en el lifecycleScope
            holder.root.visibility = View.VISIBLE
            holder.pbGlobal.visibility = View.VISIBLE
            holder.ivWhats.isEnabled = false

            // Carga teléfonos y configuración, confirma y arranca el envío (restaura la fila en cada salida)
            context.lifecycleScope.launch {
                cargarYConfirmarEnvio(c, esSms, context, holder)
            }
        }

        /**
         * EVENTO Clic en ivReporte:
         * - Abre el navegador con el reporte de envío de la categoría
         */
        holder.ivReporte.setOnClickListener {
            val context = holder.itemView.context
            // The report is identified only by the category id in the query string.
            val urlReporte = "https://envios-app.example/reporte-envio/?f_cat=${c.id}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlReporte))
            context.startActivity(intent)
        }
    }

    // -------------------------------------------------------------------

    /**
     * Proceso de envío masivo de SMS.
     * Se van mandando los mensajes a cada teléfono en un bucle con retardo (7 s) usando SmsCuentaRegresivaTimer.
     * Generando al final un "reporte" de mensajes.
     */
    fun enviarSmsMasivo(
        activity: AppCompatActivity,
        telefonos: List<TelefonoRecord>,
        smsTextos: List<String>,
        holder: VH,
        idCategoria: Int
    ) {
        // An empty template list would make random() throw on the first send, so the run is
        // refused before any timer starts, and the UI is restored here because the caller's
        // finally has already run or will not undo a later state.
        if (smsTextos.isEmpty()) {
            Toast.makeText(activity, "La plantilla SMS no tiene contenido.", Toast.LENGTH_LONG).show()
            holder.pbGlobal.visibility = View.GONE
            holder.root.visibility = View.GONE
            holder.ivWhats.isEnabled = true
            return
        }
        // Verificación de permisos para SEND_SMS
        val permiso = android.Manifest.permission.SEND_SMS
        // Without SEND_SMS every sendTextMessage would throw; the loop is not started and the user
        // must press the icon again once the permission is granted.
        if (ActivityCompat.checkSelfPermission(activity, permiso) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder(activity)
                .setTitle("Permiso para SMS")
                .setMessage("Debes conceder permiso para enviar SMS.")
                .setPositiveButton("Conceder") { _, _ ->
                    ActivityCompat.requestPermissions(activity, arrayOf(permiso), 1001)
                }
                .setNegativeButton("Cancelar", null)
                .show()
            holder.pbGlobal.visibility = View.GONE
            holder.root.visibility = View.GONE
            holder.ivWhats.isEnabled = true
            return
        }

        // Se obtiene el SmsManager nativo de Android
        val smsManager = SmsManager.getDefault()

        // Variables para el conteo de mensajes enviados y la generación del reporte final
        val enviados = Ref.IntRef()
        val mensajesArray = JSONArray()
        val counter = Ref.IntRef()
        val total = telefonos.size

        // Inicia la cuenta regresiva y, en consecuencia, el envío de mensajes
        enviarSmsMasivoIniciarCuentaRegresiva(counter, total, holder, mensajesArray, activity, this, idCategoria, enviados, telefonos, smsTextos, smsManager)
    }

    // -------------------------------------------------------------------

    /**
     * Proceso de envío masivo de WhatsApp.
     * Su lógica es similar a enviarSmsMasivo pero utiliza 'sendWhatsAppTemplateSync'.
     */
    fun enviarWhatsAppMasivo(
        activity: AppCompatActivity,
        telefonos: List<TelefonoRecord>,
        config: EmpresaConfig,
        holder: VH,
        idCategoria: Int
    ) {
        val total = telefonos.size
        // An empty list ends here without touching the overlay or the icon; the caller has already
        // restored them.
        if (total == 0) {
            Toast.makeText(activity, "No hay números para enviar.", Toast.LENGTH_LONG).show()
            return
        }

        val enviados = Ref.IntRef()
        val counter = Ref.IntRef()
        val mensajesArray = JSONArray()

        // Iniciamos el proceso
        enviarWhatsAppMasivoIniciarCuentaRegresivaWhats(counter, total, holder, mensajesArray, activity, this, idCategoria, enviados, telefonos, config)
    }

    // -------------------------------------------------------------------

    /**
     * Envía una plantilla de WhatsApp (de manera asíncrona, con callback).
     * Recibe tokenWa y telefonoIdWa, además de la data para enviar el mensaje.
     *
     * Construye el JSON final con 'messaging_product=whatsapp',
     * 'to', 'template', 'components', etc.
     * Se hace con okhttp3 y enqueue (background thread).
     */
    fun sendWhatsAppTemplate(
        context: Context,
        telefonoRecord: TelefonoRecord,
        tokenWa: String,
        telefonoIdWa: String
    ) {
        val url = "https://graph.facebook.com/v17.0/$telefonoIdWa/messages"

        // 1) Armar components => para image/video/text
        val components = JSONArray()

        // HEADER (imagen)
        if (!telefonoRecord.url_imagen.isNullOrEmpty()) {
            val headerObj = JSONObject()
            headerObj.put("type", "header")
            val paramsArr = JSONArray()
            val paramObj = JSONObject()
            paramObj.put("type", "image")
            paramObj.put("image", JSONObject().put("link", telefonoRecord.url_imagen))
            paramsArr.put(paramObj)
            headerObj.put("parameters", paramsArr)
            components.put(headerObj)
        }

        // HEADER (video)
        if (!telefonoRecord.url_video.isNullOrEmpty()) {
            val headerObj = JSONObject()
            headerObj.put("type", "header")
            val paramsArr = JSONArray()
            val paramObj = JSONObject()
            paramObj.put("type", "video")
            paramObj.put("video", JSONObject().put("link", telefonoRecord.url_video))
            paramsArr.put(paramObj)
            headerObj.put("parameters", paramsArr)
            components.put(headerObj)
        }

        // BODY => nombre, var1, var2 (los que estén marcados con "si")
        val bodyParams = JSONArray()
        if (telefonoRecord.nombre_si_no == "si") {
            bodyParams.put(JSONObject().apply {
                put("type", "text")
                put("text", telefonoRecord.nombre)
            })
        }
        if (telefonoRecord.var1_si_no == "si") {
            bodyParams.put(JSONObject().apply {
                put("type", "text")
                put("text", telefonoRecord.var1 ?: "--")
            })
        }
        if (telefonoRecord.var2_si_no == "si") {
            bodyParams.put(JSONObject().apply {
                put("type", "text")
                put("text", telefonoRecord.var2 ?: "--")
            })
        }

        if (bodyParams.length() > 0) {
            val bodyObj = JSONObject()
            bodyObj.put("type", "body")
            bodyObj.put("parameters", bodyParams)
            components.put(bodyObj)
        }

        // 2) Armar JSON final
        val payload = JSONObject()
        payload.put("messaging_product", "whatsapp")
        payload.put("to", telefonoRecord.telefono)
        payload.put("type", "template")

        val template = JSONObject()
        template.put("name", telefonoRecord.plantilla)
        template.put("language", JSONObject().put("code", telefonoRecord.lengua ?: "es_mx"))
        template.put("components", components)

        payload.put("template", template)

        // A new OkHttpClient is built on every call here, unlike the shared client used by the
        // rest of the adapter.
        val client = OkHttpClient()

        val reqBody = payload.toString().toRequestBody(
            "application/json; charset=utf-8".toMediaType()
        )

        val httpRequest = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $tokenWa")
            .post(reqBody)
            .build()

        // Se hace en background con enqueue
        client.newCall(httpRequest)
            .enqueue(WhatsAppTemplateCallback(context, telefonoRecord))

        // 3) Espera de 0,5s
        try {
            // The 0.5 s pause blocks the calling thread, so calling this from the main thread
            // freezes the UI for that time.
            Thread.sleep(500)
        } catch (ie: InterruptedException) {
            // The interrupt flag is restored so code higher in the same thread can still see the
            // interruption.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Envía (y espera) la plantilla de WhatsApp en el dispatcher de IO,
     * retornando un [SentResult] con success, body.
     */
    private suspend fun sendWhatsAppTemplateSync(
        context: Context,
        telefonoRecord: TelefonoRecord,
        tokenWa: String,
        telefonoIdWa: String
    ): SentResult = withContext(Dispatchers.IO) {

        val url = "https://graph.facebook.com/v17.0/$telefonoIdWa/messages"

        // Arma el payload con la misma lógica que sendWhatsAppTemplate
        val payload = JSONObject().apply {
            put("messaging_product", "whatsapp")
            put("to", telefonoRecord.telefono)
            put("type", "template")
            put("template", JSONObject().apply {
                put("name", telefonoRecord.plantilla)
                // Without a language the template is requested as "es_mx".
                put("language", JSONObject().put("code", telefonoRecord.lengua ?: "es_mx"))

                val components = JSONArray()

                // HEADER (imagen)
                if (!telefonoRecord.url_imagen.isNullOrEmpty()) {
                    val headerObj = JSONObject().apply {
                        put("type", "header")
                        put("parameters", JSONArray().apply {
                            put(JSONObject().apply {
                                put("type", "image")
                                put("image", JSONObject().apply {
                                    put("link", telefonoRecord.url_imagen)
                                })
                            })
                        })
                    }
                    components.put(headerObj)
                }

                // HEADER (video)
                if (!telefonoRecord.url_video.isNullOrEmpty()) {
                    val headerObj = JSONObject().apply {
                        put("type", "header")
                        put("parameters", JSONArray().apply {
                            put(JSONObject().apply {
                                put("type", "video")
                                put("video", JSONObject().apply {
                                    put("link", telefonoRecord.url_video)
                                })
                            })
                        })
                    }
                    components.put(headerObj)
                }

                // BODY => nombre, var1, var2
                val bodyParams = JSONArray()
                // Only the exact lowercase "si" enables a parameter; a null var1 or var2 is sent
                // as "--" so the parameter count stays the one the template expects.
                if (telefonoRecord.nombre_si_no == "si") {
                    bodyParams.put(JSONObject().apply {
                        put("type", "text")
                        put("text", telefonoRecord.nombre)
                    })
                }
                if (telefonoRecord.var1_si_no == "si") {
                    bodyParams.put(JSONObject().apply {
                        put("type", "text")
                        put("text", telefonoRecord.var1 ?: "--")
                    })
                }
                if (telefonoRecord.var2_si_no == "si") {
                    bodyParams.put(JSONObject().apply {
                        put("type", "text")
                        put("text", telefonoRecord.var2 ?: "--")
                    })
                }
                if (bodyParams.length() > 0) {
                    val bodyObj = JSONObject().apply {
                        put("type", "body")
                        put("parameters", bodyParams)
                    }
                    components.put(bodyObj)
                }
                put("components", components)
            })
        }

        // Ejecución de okhttp
        val reqBody = payload.toString().toRequestBody(
            "application/json; charset=utf-8".toMediaType()
        )
        val httpRequest = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $tokenWa")
            .post(reqBody)
            .build()

        try {
            val response = client.newCall(httpRequest).execute()
            val code = response.code
            val body = response.body?.string()
            // Any 2xx counts as success; other codes still return the body so the reporte can
            // store the error text.
            val success = (code in 200..299)

            SentResult(telefonoRecord.telefono, telefonoRecord.plantilla, success, code, body)
        } catch (e: Exception) {
            // Error de red u otro
            SentResult(telefonoRecord.telefono, telefonoRecord.plantilla, false, -1, null)
        }
    }

    override fun getItemCount() = items.size
}
