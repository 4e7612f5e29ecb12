/*
 * Shows one chat conversation, chosen by the telefono_wa intent extra, and lets the user reply
 * with text, uploaded files or recorded audio. onCreate finds the views, builds the Retrofit api
 * and wires every listener, then starts cargarMensajes. cargarMensajes draws the history by
 * inserting each message at index 0 of contenedorMensajes and arms a scroll-to-top listener. Live
 * messages come through newMessageReceiver, which is registered only between onStart and onStop
 * and appends them at the bottom. createMessageView is the one renderer: from the message text it
 * builds an HTML, image, audio, video, document or plain-text bubble. Credentials are read again
 * from the login_prefs SharedPreferences for each action, and an upload or recording puts its URI
 * or URL into editNuevoMensaje and locks the field until the clear icon is tapped.
 */
package com.pelnenia.chatnegociobot

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.text.Editable
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.KeyListener
import android.text.method.LinkMovementMethod
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MensajesClienteActivity : AppCompatActivity() {
    /**
     * Client name last received from the server in cargarMensajes, or "" until then. The close
     * button compares the trimmed edited name with it and takes the save path only when they
     * differ.
     */
    private var nombreOriginal: String = ""

    /**
     * Set by uploadFile from the server's videoCompatible field, and true only when that field is
     * exactly true. The send button passes it to enviarMensajeCliente as the string "true" or
     * "false". It keeps the value from the last successful upload.
     */
    private var videoCompatible: Boolean = false
    // Patrones para detectar archivos multimedia y documentos con parámetros adicionales
    private val imageExtensionsPattern = Regex("\\.(jpg|jpeg|png|gif|bmp|svg)(\\?.*)?$", RegexOption.IGNORE_CASE)
    /**
     * Like the other media patterns, it is anchored at the end and allows one trailing query. So
     * "…/nota.mp3?x=1" matches, but "…/nota.mp3 hola" does not. It is used with containsMatchIn,
     * both on the whole message text and on the URL that urlPattern finds.
     */
    private val audioPattern       = Regex("\\.(mp3|ogg|wav|m4a)(\\?.*)?$",   RegexOption.IGNORE_CASE)
    /**
     * Finds the first http or https URL whose path ends in one of the extensions the four type
     * patterns recognise. Group 1 is the full URL including an optional query. A space or any
     * character outside the bracket class ends the match, so the text after it becomes the
     * caption.
     */
    private val urlPattern      = Regex(
        "(https?://[\\w\\-./?=&%#]+\\.(?:jpg|jpeg|png|gif|bmp|svg|mp3|ogg|wav|m4a|pdf|docx|xlsx|xls|mp4|mov|avi|wmv|flv|mkv)(\\?[\\w\\-./?=&%#]+)?)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Both the send button and createMessageView check the patterns in the order image, audio,
     * video, document, and that order decides the type of a URL.
     */
    private val videoPattern      = Regex("\\.(mp4|mov|avi|wmv|flv|mkv)(\\?.*)?$",   RegexOption.IGNORE_CASE)
    // Patrones para documentos
    private val documentPattern       = Regex("\\.(pdf|docx|xlsx|xls)(\\?.*)?$",   RegexOption.IGNORE_CASE)

    /**
     * Parses the server's fecha_hora strings in the device's default time zone. The result in
     * milliseconds is divided by 1000 before it goes to formatearTimestamp, which expects epoch
     * seconds.
     */
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Created in onCreate before cargarMensajes is launched. Every backend call in this class goes
     * through it.
     */
    lateinit var api: ConversacionesMensajesApi
    /**
     * Chat identifier taken from the telefono_wa extra. Broadcasts carrying any other value are
     * ignored, and every history call passes it.
     */
    lateinit var telefonoWa: String
    /**
     * Only the value "wa" turns on the delivery status marks next to sent bubbles.
     */
    lateinit var tipo_red: String
    lateinit var scrollView: ScrollView
    lateinit var contenedorMensajes: LinearLayout
    lateinit var progressLoading: ProgressBar
    lateinit var progressUploading: ProgressBar
    lateinit var editNuevoMensaje: EditText // Referencia global
    lateinit var editNombreCliente: EditText
    lateinit var btnPlayAudio: ImageButton
    /**
     * Captured in onCreate before any code nulls keyListener. Sending, uploads and recordings set
     * the key listener to null to make the field read-only, and the clear icon puts this one back.
     */
    var originalKeyListener: KeyListener? = null
    /**
     * Smallest message id drawn so far, where 0 means none yet. cargarMensajes only ever lowers
     * it.
     */
    var ultimoId: Int = 0
    /**
     * Guard for the scroll-to-top listener. It becomes true just before cargarMensajesBody is
     * launched, so further scroll events at the top do not start more loads. No method in this
     * class sets it back to false.
     */
    var isLoadingMore: Boolean = false
    /**
     * uploadFile and the recording path assign this field. The send button then recomputes it from
     * the text before sending, which replaces those earlier values.
     */
    var tipoEnvio: String = "text"
    /**
     * From the desde_notificacion extra. When it is true, closing without a name change starts
     * ListaTelefonos with NEW_TASK and CLEAR_TOP before finishing.
     */
    var abiertaDesdeNotificacion: Boolean = false
    private lateinit var switchBot: Switch
    /**
     * The reply button of a received bubble sets this field and replyContextText together, and the
     * cancel button clears them together. It is null when the quoted message had no id_wa.
     */
    var replyContextWaId: String? = null
    var replyContextText: String? = null
    lateinit var replyPreview: LinearLayout
    lateinit var txtReplyPreview: TextView
    private lateinit var pickFileLauncher: ActivityResultLauncher<String>
    private lateinit var pickOtherFileLauncher: ActivityResultLauncher<String>
    /**
     * True while the mic button is in recording mode. It is reset when prepare or start fails, and
     * on the stopping tap.
     */
    private var isRecordingAudio    = false
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Recording written to cacheDir. It is kept after stopping so btnPlayAudio can play it back,
     * and it becomes null when stop() throws.
     */
    private var audioFile: File? = null
    /**
     * Lets only the first successful history load scroll to the bottom; later loads leave the
     * scroll position alone.
     */
    private var isInitialLoad = true
    /**
     * id_wa values already seen. cargarMensajes adds each history id and the receiver adds each
     * broadcast id. Only the receiver checks the set: a broadcast whose id is already in it is
     * dropped, while history messages are always drawn.
     */
    private val mensajesMostradosIdWa = mutableSetOf<String>()

    /**
     * Player for the local recording preview only. Chat audio and video use the ExoPlayer
     * instances kept in reproductores.
     */
    private var mediaPlayer: MediaPlayer? = null
    // Reproductores de los audios y videos del chat, liberados en onDestroy
    private val reproductores = mutableListOf<ExoPlayer>()

    // Receiver para nuevos mensajes
    private val newMessageReceiver = object : BroadcastReceiver() {
        // Runs for each local NEW_MESSAGE broadcast while the activity is started. The checks
        // happen here, and all view changes are made inside runOnUiThread.
        override fun onReceive(context: Context, intent: Intent) {
            // Identificador del chat
            val intentTelefono = intent.getStringExtra("telefono_wa") ?: return
            // Broadcasts for another chat, or with no telefono_wa at all, end here without any
            // effect.
            if (intentTelefono != telefonoWa) return

            // Campos del mensaje
            val mensajeRecibido = intent.getStringExtra("mensaje_recibido")?.takeIf { it.isNotBlank() }
            // For both message fields, a blank string counts the same as a missing extra.
            val mensajeEnviado = intent.getStringExtra("mensaje")?.takeIf { it.isNotBlank() }
            // A missing or blank idWa skips both the duplicate check and the seen call, so such a
            // broadcast is always drawn.
            val idWa = intent.getStringExtra("idWa").takeIf { !it.isNullOrBlank() }

            // Filtro de duplicados
            if (idWa != null) {
                // Example: a received message whose id_wa was loaded by cargarMensajes and is then
                // broadcast again stops here, so it is not drawn twice.
                if (mensajesMostradosIdWa.contains(idWa)) {
                    Log.d("Broadcast", "Mensaje con idWa=$idWa ya fue mostrado")
                    return
                }
                // The id is recorded before drawing. marcarVistoMensaje then gets the stored
                // credentials and the id on an IO coroutine, and its outcome has no effect on what
                // is drawn.
                mensajesMostradosIdWa.add(idWa)
                val prefs = context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
                val username = prefs.getString("username", "") ?: ""
                val password = prefs.getString("password", "") ?: ""
                val idToken = prefs.getString("id_token", "") ?: ""
                // This scope is created on the spot and is not lifecycleScope, so the call is not
                // cancelled when the activity is destroyed.
                CoroutineScope(Dispatchers.IO).launch {
                    marcarVistoMensaje(username, password, idToken, idWa)
                }
            }

            // Procesar mensaje
            val timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis() / 1000)
            // timestamp is in epoch seconds. Without the extra the current time is used, so the
            // bubble shows the moment of arrival.
            val fechaVis = formatearTimestamp(timestamp)
            // A broadcast that carries only mensaje is ignored, so sent messages never appear from
            // broadcasts alone. When both fields are present, the received bubble is added first
            // and the sent one after it.
            runOnUiThread {
                // Enviado sin mensaje recibido: ignorar
                if (mensajeEnviado != null && mensajeRecibido == null) return@runOnUiThread

                // Mostrar mensaje recibido
                if (mensajeRecibido != null) {
                    // Literal backslash-n pairs in the payload become real line breaks, and the
                    // date is appended as the last line so createMessageView styles it as the
                    // time. Example: "Hola\nqué tal" received today at 14:28:05 becomes three
                    // lines: Hola, qué tal, 14:28:05.
                    val texto = mensajeRecibido.replace("\\n", "\n") + "\n" + fechaVis
                    val tv = createMessageView(texto, isEnviado = false)
                    val msgLayout = LinearLayout(this@MensajesClienteActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.START
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    }
                    msgLayout.addView(tv)
                    // Appended at the end of contenedorMensajes, which is the bottom, whereas
                    // history is inserted at index 0. It also gets no reply or copy options,
                    // unlike received bubbles drawn from history.
                    contenedorMensajes.addView(msgLayout)
                }

                // Mostrar mensaje enviado
                if (mensajeEnviado != null) {
                    val texto = mensajeEnviado.replace("\\n", "\n") + "\n" + fechaVis
                    val tv = createMessageView(texto, isEnviado = true)
                    val msgLayout = LinearLayout(this@MensajesClienteActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.END
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    }
                    msgLayout.addView(tv)
                    contenedorMensajes.addView(msgLayout)
                }
                // Scroll al fondo
                scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
            }
        }
    }

    /**
     * Finds the views, sets every listener, builds api and launches the first cargarMensajes. The
     * launchers are registered here because registration has to happen while the activity is being
     * created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mensajes_cliente)

        // Botón para cambiar el token guardado
        val btnCambiarToken = findViewById<Button>(R.id.btnCambiarToken)
        // Writes the fixed string below into id_token and shows a toast. Every later action reads
        // id_token again from login_prefs, so they all use the new value.
        btnCambiarToken.setOnClickListener {
            val nuevoToken = "\"ID_TOKEN_PLACEHOLDER\""
            // Guardar el nuevo token en SharedPreferences
            val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
            prefs.edit().putString("id_token", nuevoToken).apply()
            Toast.makeText(this, "Token cambiado", Toast.LENGTH_SHORT).show()
        }

        Utilidades.renovarIdTokenSiEsNecesario(this)

        // Inicializa contenedorMensajes antes de cualquier uso
        contenedorMensajes = findViewById<LinearLayout>(R.id.contenedorMensajes)

        scrollView = findViewById<ScrollView>(R.id.scrollViewMensajes)
        abiertaDesdeNotificacion = intent.getBooleanExtra("desde_notificacion", false)

        pickOtherFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { uploadFile(it) }
        }

        // Without the telefono_wa extra, onCreate returns here, and none of the views or listeners
        // below are set up.
        telefonoWa = intent.getStringExtra("telefono_wa") ?: return
        tipo_red = intent.getStringExtra("tipo_red").orEmpty()
        contenedorMensajes = findViewById<LinearLayout>(R.id.contenedorMensajes)
        editNombreCliente = findViewById<EditText>(R.id.editNombreCliente)
        switchBot = findViewById<Switch>(R.id.switchBot)
        val btnCerrar = findViewById<Button>(R.id.buttonCerrar)

        progressLoading = findViewById<ProgressBar>(R.id.progressLoading)

        editNuevoMensaje = findViewById<EditText>(R.id.editNuevoMensaje)
        // Captured before anything sets the key listener to null, so this is the editable listener
        // that the clear icon later restores.
        originalKeyListener = editNuevoMensaje.keyListener
        val btnEnviar = findViewById<ImageButton>(R.id.btnEnviar)
        val btnImagen = findViewById<ImageButton>(R.id.btnImagen)
        val btnMic = findViewById<ImageButton>(R.id.btnMic)
        progressUploading = findViewById<ProgressBar>(R.id.progressUploading)

        // Siempre oculto al iniciar la ventana
        btnPlayAudio = findViewById<ImageButton>(R.id.btnPlayAudio)
        // Only a finished recording makes this button visible; the clear icon hides it again.
        btnPlayAudio.visibility = View.GONE

        // Citar mensajes: referencias a la UI
        replyPreview = findViewById<LinearLayout>(R.id.replyPreview)
        txtReplyPreview = findViewById<TextView>(R.id.txtReplyPreview)
        val btnCancelReply = findViewById<ImageButton>(R.id.btnCancelReply)

        pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { uploadFile(it) }
        }
        btnImagen.setOnClickListener {
            pickFileLauncher.launch("*/*")
        }

        // Every endpoint in ConversacionesMensajesApi resolves against this base URL. Gson decodes
        // the JSON bodies, and a default OkHttp client carries the requests.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://app-mensajeria.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().build())
            .build()
        api = retrofit.create(ConversacionesMensajesApi::class.java)

        // Verificar credenciales
        Utilidades.verificarCredenciales(this)

        // Configurar botón de cerrar (cerrar ventana)
        btnCerrar.setOnClickListener {
            // The name is trimmed here, so spaces added around an unchanged name do not count as a
            // change.
            val nuevoNombre = editNombreCliente.text.toString().trim()
            if (nuevoNombre != nombreOriginal) {
                // Guardar nombre antes de cerrar
                val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
                val username = prefs.getString("username", "") ?: ""
                val password = prefs.getString("password", "") ?: ""
                val idToken = prefs.getString("id_token", "") ?: ""
                // When the name changed, this branch neither calls finish nor opens the list; both
                // are left to actualizarNombreClienteYCerrar, which runs in lifecycleScope.
                lifecycleScope.launch {
                    actualizarNombreClienteYCerrar(username, password, idToken, nuevoNombre)
                }
            } else {
                // When the screen was opened from a notification, ListaTelefonos is started before
                // finishing, so closing returns to the phone list.
                if (abiertaDesdeNotificacion) {
                    val intent = Intent(this, ListaTelefonos::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
                finish()
            }
        }

        // Botón Play Audio
        btnPlayAudio.setOnClickListener {
            // The first tap builds a MediaPlayer on audioFile, prepares it synchronously and plays
            // it. Later taps pause or resume the same instance. When playback ends, the player is
            // released and set to null, so the next tap starts from the beginning. The mic handler
            // sets audioFile before it makes this button visible.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(audioFile!!.absolutePath)
                    prepare()
                    start()
                    setOnCompletionListener {
                        btnPlayAudio.setImageResource(R.drawable.ic_play)
                        reset(); release()
                        mediaPlayer = null
                    }
                }
                btnPlayAudio.setImageResource(R.drawable.ic_pause)
            } else {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    btnPlayAudio.setImageResource(R.drawable.ic_play)
                } else {
                    mediaPlayer!!.start()
                    btnPlayAudio.setImageResource(R.drawable.ic_pause)
                }
            }
        }


        // The history load runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // before it finishes.
        lifecycleScope.launch { cargarMensajes() }

        // Botón cancelar cita
        btnCancelReply.setOnClickListener {
            // Clears both reply fields together so they always match the now hidden preview.
            replyPreview.visibility = View.GONE
            replyContextWaId = null
            replyContextText = null
        }

        // Sincronizar nombre del contacto con backend al perder el foco
        editNombreCliente.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Saves the name untrimmed whenever the field loses focus, even when it did not
                // change. The Done action below and the close button are the other two save paths.
                val nuevoNombre = editNombreCliente.text.toString()
                val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
                val username = prefs.getString("username", "") ?: ""
                val password = prefs.getString("password", "") ?: ""
                val idToken = prefs.getString("id_token", "") ?: ""
                lifecycleScope.launch {
                    actualizarNombreClienteConToast(username, password, idToken, nuevoNombre)
                }
            }
        }
        // Returning true for Done consumes the action, so the keyboard's default handling of it
        // does not run. Any other action returns false.
        editNombreCliente.setOnEditorActionListener { v, actionId, _ ->
            // Guardar el nombre al pulsar 'hecho'
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val nuevoNombre = editNombreCliente.text.toString()
                val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
                val username = prefs.getString("username", "") ?: ""
                val password = prefs.getString("password", "") ?: ""
                val idToken = prefs.getString("id_token", "") ?: ""
                lifecycleScope.launch {
                    actualizarNombreClienteConToast(username, password, idToken, nuevoNombre)
                }
                true
            } else {
                false
            }
        }

        // Fires on every checked change, which updates the label at once and sends the new state
        // to the server in lifecycleScope.
        switchBot.setOnCheckedChangeListener { _, isChecked ->
            // 1) Actualizar texto del Switch
            switchBot.text = if (isChecked) "Bot activo" else "Bot inactivo"

            // 2) Obtener credenciales de SharedPreferences
            val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
            val username = prefs.getString("username", "") ?: ""
            val password = prefs.getString("password", "") ?: ""
            val idToken = prefs.getString("id_token", "") ?: ""

            // 3) Llamar a la función suspend para enviar el cambio al servidor
            lifecycleScope.launch {
                actualizarEstadoBot(username, password, idToken, isChecked)
            }
        }

        // --- Añadir limpiar y clear icon al EditText ---
        editNuevoMensaje.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Index 2 of compoundDrawablesRelative is the end drawable. afterTextChanged sets
                // it to the clear icon only while there is text, so when the field is empty this
                // check finds nothing.
                val drawables = editNuevoMensaje.compoundDrawablesRelative
                val drawableEnd = drawables[2]
                if (drawableEnd != null) {
                    val touchX = event.x
                    // The hit area runs from the icon's left edge to the right padding. Example: a
                    // width of 1000 px, paddingEnd 24 and an icon 48 px wide give iconStart 928,
                    // so lifting the finger at x ≥ 928 clears the field.
                    val iconStart = v.width - v.paddingEnd - drawableEnd.intrinsicWidth
                    if (touchX >= iconStart) {
                        // A server URL that an upload put in the field is deleted on the backend
                        // before clearing, and borrarArchivo gets only the path, such as
                        // /files/foto.jpg. A local recording URI has the scheme file, so it is not
                        // sent.
                        val textoActual = editNuevoMensaje.text.toString().trim()
                        val uri = Uri.parse(textoActual)
                        val path = uri.path ?: ""
                        // Si es URL http(s) de archivos bajo /files/, avisar al backend
                        if ((uri.scheme == "http" || uri.scheme == "https") && path.startsWith("/files/")) {
                            // Enviar ruta completa '/files/filename'
                            lifecycleScope.launch { borrarArchivo(path) }
                        }
                        // Clearing also removes the icon, restores the original key listener so
                        // the field can be edited again after an upload, recording or send, and
                        // hides the preview button. Returning true consumes the touch.
                        editNuevoMensaje.text.clear()
                        editNuevoMensaje.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                        editNuevoMensaje.keyListener = originalKeyListener
                        editNuevoMensaje.isCursorVisible = true
                        btnPlayAudio.visibility = View.GONE
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }

        editNuevoMensaje.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Shows the clear icon only while there is text. The touch listener above depends on
            // this to find the drawable.
            override fun afterTextChanged(s: Editable?) {
                // Actualizar icono borrar
                val hasText = !s.isNullOrEmpty()
                if (hasText) {
                    editNuevoMensaje.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0)
                } else {
                    editNuevoMensaje.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
            // The attach and mic buttons are hidden while there is text. So an upload URL or a
            // recording URI in the field keeps them hidden until it is cleared.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Verificar si hay texto para ocultar/mostrar botón imagen
                if (s.isNullOrEmpty()) {
                    btnImagen.visibility = View.VISIBLE
                    btnMic.visibility = View.VISIBLE
                } else {
                    btnImagen.visibility = View.GONE
                    btnMic.visibility = View.GONE
                }

                // Comprobar shortcodes con '/'
                val textoActual = s?.toString() ?: ""
                // Each change that leaves the text ending in '/', including deleting back to one,
                // asks the backend for quick replies. Without a stored username and password,
                // nothing is requested.
                if (textoActual.endsWith("/")) {
                    val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
                    val username = prefs.getString("username", "") ?: ""
                    val password = prefs.getString("password", "") ?: ""
                    val idToken = prefs.getString("id_token", "") ?: ""
                    if (username.isNotBlank() && password.isNotBlank()) {
                        lifecycleScope.launch { obtenerShortcodes(username, password, idToken) }
                    }
                }
            }
        })

        // Listener para enviar mensaje
        btnEnviar.setOnClickListener {
            // The trimmed text decides everything, and an empty field does nothing. This listener
            // never clears the field.
            val texto = editNuevoMensaje.text.toString().trim()
            if (texto.isEmpty()) return@setOnClickListener

            // Lógica de tipo de archivo
            tipoEnvio = when {
                // The branches are tried in order. A text starting with /files/ counts as an image
                // whatever its extension; then come image, audio, video and document URLs;
                // anything else is text. Example: an http text ending in a.mp3?t=1 gives audio,
                // one ending in a.pdf gives document, and a URL followed by words gives text,
                // because the patterns are anchored at the end.
                texto.startsWith("/files/") || (texto.startsWith("http") && imageExtensionsPattern.containsMatchIn(texto)) -> "image"
                texto.startsWith("http") && audioPattern.containsMatchIn(texto) -> "audio"
                texto.startsWith("http") && videoPattern.containsMatchIn(texto) -> "video"
                texto.startsWith("http") && documentPattern.containsMatchIn(texto) -> "document"
                else -> "text"
            }
            // Shows the upload spinner for the send; this listener does not hide it again.
            progressUploading.visibility = View.VISIBLE

            // Credenciales y datos de la cuenta
            val prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
            val username = prefs.getString("username", "") ?: ""
            val password = prefs.getString("password", "") ?: ""
            val idToken = prefs.getString("id_token", "") ?: ""

            // The page ids and tokens for each network are read from the same preferences, and all
            // of them are passed along whatever network this chat uses.
            val telefonoId = prefs.getString("telefonoid_wa", "") ?: ""
            val fbPageId = prefs.getString("fb_page_id", "") ?: ""
            val igPageId = prefs.getString("ig_page_id", "") ?: ""
            val tokenWa  = prefs.getString("token_wa",  "") ?: ""
            val tokenFb  = prefs.getString("token_fb",  "") ?: ""
            val tokenIg  = prefs.getString("token_ig",  "") ?: ""

            // Bloquear el EditText inmediatamente tras pulsar enviar
            editNuevoMensaje.keyListener = null
            // The field is locked before the request starts, so the text being sent cannot change
            // while it is in flight. This listener does not unlock it.
            editNuevoMensaje.isCursorVisible = false

            val videoCompatibleStr = videoCompatible.toString()
            lifecycleScope.launch {
                // Runs in lifecycleScope with the values read above. The reply fields and
                // tipoEnvio are not passed as arguments.
                enviarMensajeCliente(
                    username,
                    password,
                    idToken,
                    telefonoId,
                    texto,
                    fbPageId,
                    igPageId,
                    tokenWa,
                    tokenFb,
                    tokenIg,
                    videoCompatibleStr
                )
            }
        }

        // --- GRABACION DE AUDIO Y SUBIDA ---
        pickFileLauncher =
            registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
                uri?.let { uploadFile(it) }
            }
        // Listener: grabar y enviar audio
        btnMic.setOnClickListener {
            // The first tap starts recording once the microphone permission is granted. The next
            // tap stops, uploads, and puts the file in the field ready to send.
            if (!isRecordingAudio) {
                // Iniciar grabación
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // onRequestPermissionsResult matches request code 101. When the first entry,
                    // RECORD_AUDIO, is granted, it taps the mic button again. This tap itself ends
                    // without recording.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        101
                    )
                    return@setOnClickListener
                }
                // The flag and the stop icon are set before the recorder exists, so the catch
                // below must undo both if starting fails.
                isRecordingAudio = true
                btnMic.setImageResource(R.drawable.ic_stop)
                // Crear archivo de salida
                val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                // The name is REC_ followed by the local time in yyyyMMdd_HHmmss form, with the
                // .m4a extension that uploadFile uses to pick audio/mp4.
                audioFile = File(cacheDir, "REC_$timestamp.m4a")
                // AAC in an MPEG-4 container at 128 kbps and 44.1 kHz. All setters run before
                // prepare(), the order MediaRecorder needs.
                mediaRecorder = MediaRecorder().apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioEncodingBitRate(128000)
                    setAudioSamplingRate(44100)
                    setOutputFile(audioFile!!.absolutePath)
                    // If prepare or start throws IOException, the recorder is released and the
                    // button returns to the mic icon, so the next tap tries to start again.
                    try {
                        prepare()
                        start()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        release()
                        isRecordingAudio = false
                        btnMic.setImageResource(R.drawable.ic_mic)
                    }
                }
            } else {
                // Detener grabación
                isRecordingAudio = false
                // The flag and icon are reset first, so the next tap starts a new recording even
                // if the steps below fail.
                btnMic.setImageResource(R.drawable.ic_mic)
                // release() runs whether or not stop() succeeded.
                mediaRecorder?.apply {
                    // Sin datos grabados stop() falla: ese archivo no se sube
                    try { stop() } catch (e: RuntimeException) { audioFile?.delete(); audioFile = null }
                    release()
                }
                mediaRecorder = null
                // Releases any preview player left from the previous recording, so btnPlayAudio
                // builds a new one for this file.
                mediaPlayer?.release()
                mediaPlayer = null
                btnPlayAudio.setImageResource(R.drawable.ic_play)
                // Skipped when stop() threw, because audioFile was set to null there.
                audioFile?.let { file ->
                    // Subir archivo y obtener URL
                    val uri = Uri.fromFile(file)
                    // uploadFile works in a coroutine. The local URI is put in the field now, and
                    // on success uploadFile replaces it with the server URL and sets tipoEnvio
                    // from the extension. On failure the local URI stays in the field.
                    uploadFile(uri)
                    btnPlayAudio.visibility = View.VISIBLE
                    tipoEnvio = "audio"
                    // Bloquear el EditText y poner la URI del audio como mensaje
                    editNuevoMensaje.setText(uri.toString())
                    // Setting the text also runs the text watcher, which hides the attach and mic
                    // buttons until the field is cleared.
                    editNuevoMensaje.keyListener = null
                    editNuevoMensaje.isCursorVisible = false
                    btnPlayAudio.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * Marks the chat as seen, fetches the messages, the bot state and the client name, draws every
     * message, updates ultimoId and arms the scroll listener. Any failure after the seen call
     * stops everything that follows and is only printed.
     */
    suspend fun cargarMensajes() {
        val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
        val username = prefs.getString("username", "") ?: ""
        val password = prefs.getString("password", "") ?: ""
        val idToken = prefs.getString("id_token", "") ?: ""

        // Si el id_token es inválido, reintentar tras 2s y recargar desde backend
        if (idToken.isNotBlank() && !Utilidades.esIdTokenValido(idToken)) {
            // A non-blank token that is not valid postpones everything. After 2000 ms the token is
            // read again, and only if it is now valid does cargarMensajesLauncher run; otherwise
            // nothing more happens. A blank token skips this check, and the calls go ahead with
            // it.
            Handler(mainLooper).postDelayed({
                // Volver a leer el token desde SharedPreferences
                val idTokenNuevo = prefs.getString("id_token", "") ?: ""
                if (Utilidades.esIdTokenValido(idTokenNuevo)) {
                    lifecycleScope.launch {
                        // Lanzar rutina para sincronizar con backend
                        cargarMensajesLauncher()
                    }
                }
            }, 2000)
            // Nothing is drawn on this path, and ultimoId, isInitialLoad and the scroll listener
            // are left untouched.
            return
        }

        // 0) Marcar la conversación como leída en el servidor
        try {
            // A failure here is only logged, and loading continues.
            api.marcarVisto(username, password, idToken, telefonoWa)
        } catch (e: Exception) {
            Log.e("API", "Error al marcar como visto: ${e.message}")
        }

        // 1) Traer todos los mensajes (limit por defecto) para ambos lados
        try {
            // These three calls run one after another. If any of them throws, nothing is drawn and
            // the catch at the end prints the error.
            val mensajes = api.obtenerMensajes(username, password, idToken, telefonoWa)

            // 2) Estado del bot y nombre del cliente
            val estado = api.getEstadoBot(username, password, idToken, telefonoWa)
            val resp   = api.getNombreCliente(username, password, idToken, telefonoWa)
            runOnUiThread {
                // The bot counts as on only when bot_activo is exactly 1.
                val botActivo = estado.bot_activo == 1
                switchBot.isChecked = botActivo
                switchBot.text      = if (botActivo) "Bot activo" else "Bot inactivo"
                // nombreOriginal changes only for a non-empty name, so the close button compares
                // against the name the server last returned.
                if (resp.nombre.isNotEmpty()) { editNombreCliente.setText(resp.nombre); nombreOriginal = resp.nombre}
            }

            // 3) Pintar cada mensaje: enviado y recibido
            for (msg in mensajes) {
                // registrar id_wa para evitar duplicados
                msg.id_wa?.takeIf { it.isNotBlank() }?.let { mensajesMostradosIdWa.add(it) }

                // 3.1) Mensaje enviado desde nuestro sistema
                if (!msg.mensaje_enviado.isNullOrBlank()) {
                    // fecha_hora is parsed with sdf and turned into seconds for
                    // formatearTimestamp. A value that does not parse throws; the outer catch
                    // prints it, and the messages already drawn stay on screen.
                    val ts = sdf.parse(msg.fecha_hora)!!.time / 1000
                    val fechaVisible = formatearTimestamp(ts)
                    val texto = msg.mensaje_enviado.replace("\\n", "\n") + "\n" + fechaVisible

                    // Crear el TextView normal de la burbuja
                    val tvEnviado = createMessageView(texto, isEnviado = true)

                    // Preparar un container vertical donde colocaremos:
                    //  - Primero (opcional) la "preview" del contexto
                    //  - Después el burbuja "mensaje_enviado"


                    val contexto = LinearLayout(this).apply {
                        // This vertical holder keeps one sent message: an optional quote row, then
                        // the bubble row. It is inserted at index 0, so each later list item lands
                        // above the earlier ones and the list's last message ends up at the top.
                        // Within one item, the received part ends up above the sent part.
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        setPadding(0, 8, 0, 8)
                    }

                    // 3.2) Si existe un texto contextual, mostrar un pequeño preview arriba
                    val idCtx = msg.id_contexto_wa
                    // The quote preview needs both id_contexto_wa and texto_contextual. If either
                    // is blank, only the bubble is drawn.
                    val textoCtx = msg.texto_contextual
                    if (!idCtx.isNullOrBlank() && !textoCtx.isNullOrBlank()) {
                        val tvContextPreview = TextView(this).apply {
                            text = textoCtx.replace("\n", " ")
                            setTextColor(Color.LTGRAY)
                            setTypeface(typeface, Typeface.ITALIC)
                            setPadding(16, 4, 16, 4)
                            // Capped at 60% of the screen width, narrower than the 70% bubble.
                            // Example: a 1080 px wide screen gives 648 px.
                            maxWidth = (resources.displayMetrics.widthPixels * 0.6f).toInt()
                        }
                        // Insertar el preview justo arriba de la burbuja, en la misma columna
                        val lpPreview = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        // A row with END gravity, so the preview lines up with the right-aligned
                        // sent bubble.
                        val wrapPreview = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            layoutParams = lpPreview
                            gravity = Gravity.END
                            addView(tvContextPreview)
                        }
                        contexto.addView(wrapPreview)
                    }

                // 3.3) Añadir la burbuja principal
                val lpBubble = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // The bubble row is aligned to the right, and the status mark is added after the
                // bubble so it sits on its right side.
                val wrapBubble = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = lpBubble
                    gravity = Gravity.END
                    addView(tvEnviado)

                    // ———————————————————————————————— DIBUJAR EL ICONO DE STATUS (si aplica) ————————————————————————————————
                    // Solo para Whatsapp y si msg.status != null:
                    if (tipo_red == "wa") {
                        // A status mark needs a non-blank status. failed shows a red cross,
                        // delivered grey double ticks and read blue double ticks. Any other status
                        // adds an empty, transparent view.
                        val status = msg.status
                        if (!status.isNullOrBlank()) {
                            val tvStatus = TextView(this@MensajesClienteActivity).apply {
                                text = when (status) {
                                    "failed"    -> "❌"
                                    "delivered" -> "✔✔"
                                    "read"      -> "✔✔"
                                    else        -> ""
                                }
                                setTextColor(
                                    when (status) {
                                        "failed"    -> Color.RED
                                        "delivered" -> Color.GRAY
                                        "read"      -> Color.BLUE
                                        else        -> Color.TRANSPARENT
                                    }
                                )
                                textSize = 12f
                                setPadding(8, 0, 0, 0)
                            }
                            addView(tvStatus)
                        }
                    }
                }
                // Y aquí agregamos wrapBubble a nuestro contenido vertical (‘contexto’)
                contexto.addView(wrapBubble)

                    // 3.3) Agregar todo el container (preview + burbuja) una sola vez
                    contenedorMensajes.addView(contexto, 0)
                }


                // 3.4) Mensaje recibido (desde WhatsApp/FB/IG) con responder/copiar
                if (!msg.mensaje_recibido.isNullOrBlank()) {
                    // Both sides use the same fecha_hora, so a row holding both sent and received
                    // text shows the same time on each.
                    val ts = sdf.parse(msg.fecha_hora)!!.time / 1000
                    val fechaVisible = formatearTimestamp(ts)
                    val recibidoTexto = msg.mensaje_recibido.replace("\\n", "\n")

                    // a) Burbuja de texto (o URL)
                    val textoOriginal = msg.mensaje_recibido  // Para saber cómo era originalmente
                    // The date is added for display only; the reply and copy buttons use
                    // textoOriginal, which has no date.
                    val textoRecibidoMostrar = recibidoTexto + "\n" + fechaVisible
                    // createMessageView may return a media layout instead of a TextView. Either
                    // way it gets a fresh id so the arrow and the options can be placed relative
                    // to it, and lpTv replaces its layout params below.
                    val tvRecibido = createMessageView(textoRecibidoMostrar, isEnviado = false).apply {
                        id = View.generateViewId()  // Para anclar los botones
                    }

                    // b) Layout raíz que contendrá la burbuja a la izquierda
                    val msgRoot = RelativeLayout(this).apply {
                        // A RelativeLayout lets the arrow and the options sit beside the bubble.
                        // The tag holds id_wa for the reply button.
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        tag = msg.id_wa
                    }
                    // Añadir la burbuja a la izquierda
                    val lpTv = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                        // This is 16 dp converted to pixels. Example: at density 2 that is 32 px
                        // on the start side and 16 px above and below.
                        val m = (16 * resources.displayMetrics.density).toInt()
                        setMargins(m, m/2, 0, m/2)
                    }
                    tvRecibido.layoutParams = lpTv
                    msgRoot.addView(tvRecibido)

                    // c) Botón “▾/More” a la derecha de la burbuja
                    val btnFlecha = ImageButton(this).apply {
                        id = View.generateViewId()
                        setImageResource(R.drawable.ic_arrow_drop_down)
                        background = null
                        setPadding(0, 0, 0, 0)
                        minimumWidth = 0
                        minimumHeight = 0
                        adjustViewBounds = true
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    }
                    val lpFlecha = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // The arrow sits just past the bubble's end edge, with its bottom level
                        // with the bubble's bottom.
                        addRule(RelativeLayout.END_OF, tvRecibido.id)
                        addRule(RelativeLayout.ALIGN_BOTTOM, tvRecibido.id)
                        val pad = (4 * resources.displayMetrics.density).toInt()
                        setMargins(pad, 0, 0, 0)
                    }
                    btnFlecha.layoutParams = lpFlecha
                    msgRoot.addView(btnFlecha)

                    // d) Contenedor de opciones (Responder / Copiar) oculto por defecto
                    val layoutOpciones = LinearLayout(this).apply {
                        // The options panel is hidden until the arrow is tapped. It is placed
                        // after the arrow and aligned to the arrow's top.
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL
                        visibility = View.GONE
                    }
                    val lpOpc = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.END_OF, btnFlecha.id)
                        addRule(RelativeLayout.ALIGN_TOP, btnFlecha.id)
                        val pad = (4 * resources.displayMetrics.density).toInt()
                        setMargins(pad, 0, 0, 0)
                    }
                    layoutOpciones.layoutParams = lpOpc

                    // f) Botón Responder
                    Button(this).apply {
                        text = "↩️"
                        setOnClickListener {
                            // Quotes the raw mensaje_recibido, before any backslash-n conversion
                            // and without the date. The preview bar shows it on one line, with
                            // newlines turned into spaces.
                            val idWa = msgRoot.tag as? String
                            replyContextWaId = idWa
                            // Usar el texto original sin marca de hora
                            replyContextText = textoOriginal.trim()
                            txtReplyPreview.text = textoOriginal.replace("\n", " ")
                            replyPreview.visibility = View.VISIBLE
                            editNuevoMensaje.requestFocus()
                        }
                    }.also { layoutOpciones.addView(it) }

                    // g) Botón Copiar
                    Button(this).apply {
                        text = "📋"
                        setOnClickListener {
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE)
                                    as ClipboardManager
                            // Copies the raw received text to the clipboard, without the date
                            // line.
                            val clip = ClipData.newPlainText("Mensaje copiado", textoOriginal)
                            clipboard.setPrimaryClip(clip)
                            Toast.makeText(
                                this@MensajesClienteActivity,
                                "Texto copiado al portapapeles",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }.also { layoutOpciones.addView(it) }

                    msgRoot.addView(layoutOpciones)

                    // h) Al hacer clic en la flecha, toggle de visibilidad
                    btnFlecha.setOnClickListener {
                        // Each tap toggles only this message's own options panel.
                        layoutOpciones.visibility =
                            if (layoutOpciones.visibility == View.GONE) View.VISIBLE else View.GONE
                    }

                    // i) Añadir el mensaje al principio de la lista
                    contenedorMensajes.addView(msgRoot, 0)

                }
            }

            // 4) Actualizar ultimoId con el id más antiguo que se haya mostrado
            if (mensajes.isNotEmpty()) {
                // El más antiguo es el último de la lista
                val idMasAntiguo = mensajes.last().id
                // Keeps the smaller id, with 0 meaning unset. Example: starting from 0 with a last
                // id of 120 gives 120; a later load whose last id is 80 lowers it to 80, and one
                // whose last id is 150 leaves it at 120.
                if (ultimoId == 0 || idMasAntiguo < ultimoId) {
                    ultimoId = idMasAntiguo
                }
            }

            // 5) Configurar logic de scroll infinito (solo cargar hacia atrás si realmente sube hasta el tope)
            scrollView = findViewById<ScrollView>(R.id.scrollViewMensajes)
            // Only the first completed load jumps to the bottom. The jump is posted so it runs
            // after the new views are laid out.
            if (isInitialLoad) {
                scrollView.post {
                    scrollView.fullScroll(View.FOCUS_DOWN)
                }
                isInitialLoad = false
            }

            // Each successful load adds another listener. When the view is scrolled to the very
            // top and no load is running, the listener sets the flag, shows the spinner and
            // launches cargarMensajesBody.
            scrollView.viewTreeObserver.addOnScrollChangedListener {
                // Evitamos múltiples llamadas concurrentes
                if (!isLoadingMore && scrollView.scrollY == 0) {
                    isLoadingMore = true
                    progressLoading.visibility = View.VISIBLE
                    lifecycleScope.launch { cargarMensajesBody() }
                }
            }
        } catch (e: Exception) {
            // Si hay error al pedir los datos, lo imprimimos en consola
            e.printStackTrace()
        }
    }


    /**
     * Releases the recording preview player, the recorder and every ExoPlayer that
     * createMessageView created.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Liberar MediaPlayer, grabadora y reproductores para evitar fugas
        mediaPlayer?.release()
        mediaPlayer = null
        mediaRecorder?.release()
        mediaRecorder = null
        reproductores.forEach { it.release() }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so this screen does not receive broadcasts
        // sent while the activity is stopped.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(newMessageReceiver, IntentFilter("com.pelnenia.NEW_MESSAGE"))
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(newMessageReceiver)
        super.onStop()
    }

    /**
     * Checks the plan against the file's MIME type, uploads the bytes as multipart form data, and
     * on success puts the returned URL in the message field and locks it. The finally block hides
     * the spinner, even when a plan dialog returns early.
     */
    private fun uploadFile(uri: Uri) {
        lifecycleScope.launch {
            progressUploading.visibility = View.VISIBLE
            try {
                // Validación de permisos de carga ANTES de subir el archivo
                val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
                // Both values default to 0 when unset, which puts the user in the most restricted
                // case of the checks below.
                val membershipId = prefs.getInt("membership_id", 0)
                val diasFalta = prefs.getInt("dias_falta", 0)

                // Obtener tipo MIME del archivo seleccionado
                var mimeType = contentResolver.getType(uri) ?: ""
                // When the resolver knows no type, the extension of the URI path decides. Example:
                // a path ending in .mp3 gives audio/mp3, while an extension not listed gives ""
                // and then matches none of the plan checks.
                if (mimeType.isEmpty()) {
                    val path = uri.path ?: ""
                    val ext = path.substringAfterLast('.', "")
                    mimeType = when (ext.lowercase()) {
                        "jpg" -> "image/jpeg"
                        "jpeg" -> "image/jpeg"
                        "png" -> "image/png"
                        "gif" -> "image/gif"
                        "mp4", "mov", "avi", "wmv", "flv", "mkv" -> "video/$ext"
                        "aac" -> "audio/$ext"
                        "3gp" -> "audio/$ext"
                        "mp3" -> "audio/$ext"
                        "ogg" -> "audio/$ext"
                        "wav" -> "audio/$ext"
                        "m4a" -> "audio/$ext"
                        "pdf" -> "application/pdf"
                        "doc" -> "application/msword"
                        "docx" -> "application/msword"
                        else -> ""
                    }
                }
                val esImagen = mimeType.startsWith("image/")
                val esAudio  = mimeType.startsWith("audio/")
                val esPdf  = mimeType == "application/pdf"
                val esVnd = mimeType.startsWith("application/vnd")
                val esVideo = mimeType.startsWith("video/")

                // Si es imagen, audio o documento, sin membresía y sin días de prueba, muestra diálogo
                if ((esImagen || esAudio || esPdf || esVnd) && membershipId == 0) {
                    // Image, audio, pdf and application/vnd types need a membership or remaining
                    // trial days. With membership_id 0 and dias_falta of 0 or less, a purchase
                    // dialog appears and nothing is uploaded. Example: membership 0 with 3 days
                    // left uploads; with 0 days left it stops.
                    val diasFaltan = (diasFalta <= 0)
                    if (diasFaltan) {
                        AlertDialog.Builder(this@MensajesClienteActivity)
                            .setTitle("Prueba expiró")
                            .setMessage("Tu periodo de prueba expiró. Para seguir subiendo archivos, adquiere tu suscripción Estandar.")
                            .setPositiveButton("Comprar Plan estandar") { _, _ ->
                                val urlCheckout = "https://app-mensajeria.example/cuenta-de-membresia/pago-de-membresia/?level=1"
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlCheckout))
                                startActivity(intent)
                            }
                            .setNegativeButton("Cancelar", null)
                            .show()
                        return@launch
                    }
                }

                // Video needs a membership_id above 1. At 0 or 1, a dialog offers the higher plan
                // and the upload stops.
                if (membershipId <= 1 && esVideo) {
                    AlertDialog.Builder(this@MensajesClienteActivity)
                        .setTitle("Videos no permitidos")
                        .setMessage("Tu plan no permite subir videos. Para habilitarlo, adquiere Nivel Platinum.")
                        .setPositiveButton("Comprar Plan platinum") { _, _ ->
                            val urlCheckout = "https://app-mensajeria.example/cuenta-de-membresia/pago-de-membresia/?level=2"
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlCheckout))
                            startActivity(intent)
                        }
                        .setNegativeButton("Cancelar", null)
                        .show()
                    return@launch
                }

                var user = prefs.getString("username", "") ?: ""
                var pass = prefs.getString("password", "") ?: ""
                var token = prefs.getString("id_token", "") ?: ""
                // The credentials go as plain-text multipart parts next to the file.
                val userPart = user.toRequestBody("text/plain".toMediaType())
                val passPart = pass.toRequestBody("text/plain".toMediaType())
                val tokenPart = token.toRequestBody("text/plain".toMediaType())

                // The whole file is read into memory. If the resolver returns no stream, the !!
                // throws and the catch below reports it as a network error.
                val inputStream = contentResolver.openInputStream(uri)!!
                val bytes = inputStream.use { it.readBytes() }
                // Obtener nombre original via OpenableColumns
                var originalName: String? = null
                // Uses the display name from the provider when it has one, otherwise the URI's
                // last path segment.
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        originalName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    }
                }
                originalName = originalName ?: uri.lastPathSegment
                // Extraer y mapear extensión explícita según MIME type
                val tipoMime = contentResolver.getType(uri)
                // Fallback extension taken from the MIME type, or bin when the resolver gives no
                // type or the type has no known extension.
                val ext = tipoMime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it)?.lowercase() }
                    ?: "bin"
                // Extensión del nombre original si existe; si no, la del MIME type
                val providerExt = originalName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() }
                // The name's own extension wins over the MIME one. Example: a name IMG_1 with no
                // dot and type image/jpeg gives finalExt jpg and the file name upload.jpg, while
                // foto.PNG keeps png and its own name.
                val finalExt = providerExt ?: ext
                // Usar el nombre original solo si termina en esa extensión
                val fileName = originalName?.takeIf { it.endsWith(".$finalExt", ignoreCase = true) }
                    ?: "upload.${finalExt}"
                // Mapear MIME type según la extensión asignada
                val mediaType = when(finalExt) {
                    "jpg", "jpeg" -> "image/jpeg"
                    "png" -> "image/png"
                    "gif" -> "image/gif"
                    "mp4" -> "video/mp4"
                    "mov" -> "video/quicktime"
                    "avi" -> "video/avi"
                    "wmv" -> "video/x-ms-wmv"
                    "flv" -> "video/x-flv"
                    "mkv" -> "video/x-matroska"
                    "aac" -> "audio/aac"
                    "3gp" -> "audio/3gpp"
                    "mp3" -> "audio/mpeg"
                    "m4a" -> "audio/mp4"
                    "ogg" -> "audio/ogg"
                    "wav" -> "audio/wav"
                    "pdf" -> "application/pdf"
                    "doc" -> "application/msword"
                    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    else -> "application/octet-stream"
                }.toMediaType()
                // The content type comes from finalExt and not from the resolver. Any extension
                // not listed is sent as application/octet-stream.
                val requestBody = bytes.toRequestBody(mediaType)
                val body = MultipartBody.Part.createFormData(
                    "file",
                    fileName,
                    requestBody
                )
                // Realiza la llamada multiparte
                val resp = api.uploadFile(userPart, passPart, tokenPart, body)
                // Success needs both a 2xx response and success set to true in the body. A missing
                // filePath then throws, and the catch below reports it.
                if (resp.isSuccessful) {
                    val json = resp.body()
                    if (json != null && json.success) {
                        val url = json.filePath!!
                        // Asignar bandera videoCompatible si el servidor lo indica
                        videoCompatible = json.videoCompatible == true
                        // Clasificar según extensión de filename
                        tipoEnvio = when {
                            // The type comes from finalExt. The bin fallback counts as audio, and
                            // any extension not listed, such as pdf or docx, becomes document.
                            listOf("png","jpg","jpeg","gif","bmp").contains(finalExt)    -> "image"
                            listOf("mp4","mov","avi","wmv","flv","mkv").contains(finalExt) -> "video"
                            listOf("ogg","mp3","wav","m4a","3gp","bin").contains(finalExt) -> "audio"
                            else -> "document"
                        }
                        // The field now shows the server URL and is read-only. The clear icon both
                        // unlocks it and asks the backend to delete the file under /files/.
                        editNuevoMensaje.setText(url)
                        editNuevoMensaje.keyListener = null // deshabilita la edición
                        editNuevoMensaje.isCursorVisible = false
                    } else {
                        // For a 2xx response errorBody is null, so the body's message is shown
                        // instead, or desconocido if that is also missing.
                        val err = resp.errorBody()?.string() ?: json?.message ?: "desconocido"
                        Toast.makeText(this@MensajesClienteActivity, "Error al subir: $err", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Código de error HTTP (400, 404, 500, etc.)
                    val cuerpoError = resp.errorBody()?.string() ?: "sin cuerpo"
                    // Example: a 413 response with an empty error body shows "Error HTTP 413: "
                    // followed by nothing.
                    val txtError = "Error HTTP ${resp.code()}: $cuerpoError"
                    Toast.makeText(this@MensajesClienteActivity, txtError, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Any exception ends up here with a short toast, including a missing input stream
                // or a missing filePath.
                Toast.makeText(this@MensajesClienteActivity, "Error de red: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                progressUploading.visibility = View.GONE
            }
        }
    }

    /**
     * Muestra un AlertDialog con la lista de shortcodes recibidos.
     * Al seleccionar uno, reemplaza el texto del EditText.
     */
    fun mostrarDialogShortcodes(shortcodes: List<ConversacionesMensajesApi.Shortcode>) {
        // Si la lista está vacía, avisamos y salimos
        if (shortcodes.isEmpty()) {
            // With an empty list no dialog opens, and the text in the field is left as it is.
            Toast.makeText(this, "No hay respuestas rápidas disponibles.", Toast.LENGTH_SHORT).show()
            return
        }

        // 1) Crear un ListView para mostrar los ítems
        val listView = ListView(this).apply {
            // Divisor entre filas
            divider = ColorDrawable(Color.LTGRAY)
            dividerHeight = 1
            // A fixed height of 300 dp. Example: at density 3 that is 900 px, and longer lists
            // scroll inside it.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (300 * resources.displayMetrics.density).toInt()   // Altura fija (300dp → px)
            )
        }
        // Extraer sólo los strings para el adapter
        val mensajesArray = shortcodes.map { it.mensaje }
        // Crear un adapter que muestre cada “mensaje” en cada fila
        val adapter = ShortcodesArrayAdapter(this, mensajesArray)
        listView.adapter = adapter

        // 2) Construir y mostrar el AlertDialog
        val dialog = AlertDialog.Builder(this)
            .setTitle("Selecciona una respuesta rápida")
            .setView(listView)
            .setNegativeButton("Cancelar") { dlg, _ -> dlg.dismiss() }
            .create()
        // mostrar el diálogo
        dialog.show()

        // 3) Asignar listener al click de cada ítem
        listView.setOnItemClickListener { _, _, position, _ ->
            val elegido = mensajesArray[position] // El texto seleccionado

            // Obtener el texto completo actual en el EditText
            val textoCompleto = editNuevoMensaje.text.toString()

            // Buscar la última aparición de '/'
            val posicionSlash = textoCompleto.lastIndexOf('/')
            // Replaces everything from the last '/' onward with the chosen reply. Example: "Hola
            // /" becomes "Hola " plus the reply, and "ver a/b/" becomes "ver a/b" plus the reply.
            if (posicionSlash >= 0) {
                // Si existe '/', cortamos desde 0 hasta el índice de '/', y luego concatenamos el 'elegido'
                val antes = textoCompleto.substring(0, posicionSlash)
                // setText runs the text watcher again, so a reply that itself ends in '/' asks for
                // quick replies once more.
                editNuevoMensaje.setText(antes + elegido)
                // Ajustar el cursor al final del texto nuevo
                editNuevoMensaje.setSelection((antes + elegido).length)
            } else {
                // Si no hay '/', simplemente concatenamos al final (caso de fallback)
                editNuevoMensaje.setText(textoCompleto + elegido)
                editNuevoMensaje.setSelection((textoCompleto + elegido).length)
            }

            dialog.dismiss()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 101) {
            // Only the first result, RECORD_AUDIO, is checked. When it is granted, the mic button
            // is clicked again so recording starts without another tap.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Reintentar la acción de grabación automáticamente
                findViewById<ImageButton>(R.id.btnMic).performClick()
            } else {
                Toast.makeText(this, "Permiso de micrófono denegado", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Crea el View apropiado para el texto:
     * - Si contiene HTML <a>, un TextView con enlaces clicables.
     * - Si contiene una URL de imagen, audio, video o documento, un preview de ese archivo.
     * - En cualquier otro caso, un TextView con la última línea (fecha) resaltada.
     *
     * @param texto String original (puede venir con HTML)
     * @param isEnviado true = mensajes enviados, false = recibidos
     */
    fun createMessageView(texto: String, isEnviado: Boolean): View {
        // 1) Si viene con enlaces HTML en etiquetas <a href="">, se convierte a TextView con Spans clicables
        val esEnlace = texto.contains("<a ", ignoreCase = true)
        // This check comes first, so a message containing an a tag is never shown as a media
        // preview, even if it holds a file URL.
        if (esEnlace) {
            val spannedHtml = Html.fromHtml(texto, Html.FROM_HTML_MODE_LEGACY)
            val spannable = SpannableString(spannedHtml)
            spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { urlSpan ->
                val start = spannable.getSpanStart(urlSpan)
                val end = spannable.getSpanEnd(urlSpan)
                val flags = spannable.getSpanFlags(urlSpan)
                // Reemplazar el span estándar por uno propio
                spannable.removeSpan(urlSpan)
                // Each URLSpan is replaced by a UrlClickableSpan over the same range with the same
                // flags, so link taps go through that class.
                spannable.setSpan(UrlClickableSpan(urlSpan), start, end, flags)
            }

            return TextView(this).apply {
                text = spannable
                // LinkMovementMethod is what makes the spans react to taps.
                movementMethod = LinkMovementMethod.getInstance()
                setLinkTextColor(Color.parseColor("#d7e7f8"))
                setPadding(16, 12, 16, 12)
                setTextColor(Color.WHITE)
                background = resources.getDrawable(if (isEnviado) R.drawable.bg_mensaje_enviado else R.drawable.bg_mensaje_recibido, theme)
                // 70% of the screen width. Example: 756 px on a 1080 px screen.
                maxWidth = (resources.displayMetrics.widthPixels * 0.7f).toInt()
            }
        }

        // 2) Si el “texto” contiene una URL multimedia o documento, crea un preview (imagen, audio, video o icono)
        // Buscar una URL de archivo en el texto
        val urlMatch = urlPattern.find(texto)
        if (urlMatch != null) {
            // Group 1 is the whole URL, including any query, and it is what the players and
            // viewers open.
            val fileUrl = urlMatch.groups[1]!!.value

            // Extraer caption sin URL
            val alrededorUrl = texto.split(fileUrl,limit=2)
            // Text before the URL appears in no media bubble; the trimmed text after it becomes
            // the caption and the date.
            val textoTrasUrl = if (alrededorUrl.size == 2) alrededorUrl[1].trim() else ""

            // Si es imagen, preview de imagen y caption
            if (imageExtensionsPattern.containsMatchIn(fileUrl)) {
                // Example: "…/a.jpg Mira" followed by a newline and 14:28:05 gives caption Mira
                // and date 14:28:05. With no caption, the date alone becomes the first part and is
                // shown as the caption line.
                val parts = textoTrasUrl.split("\n",limit=2)
                val caption = parts.getOrNull(0)?.trim().orEmpty()
                val fecha = parts.getOrNull(1)?.trim().orEmpty()
                return LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { if (isEnviado) setMargins(64,8,16,8) else setMargins(16,8,64,8) }
                    background = resources.getDrawable(
                        if (isEnviado) R.drawable.bg_mensaje_enviado else R.drawable.bg_mensaje_recibido,
                        theme
                    )
                    setPadding(8, 8, 8, 8)
                    // ImageView
                    addView(ImageView(context).apply {
                        // A fixed width of 300 px; adjustViewBounds keeps the image's aspect ratio
                        // for the height. A tap opens the URL with ACTION_VIEW.
                        layoutParams = LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT)
                        adjustViewBounds = true
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setOnClickListener {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl)))
                        }
                        // Glide loads the image in the background and places it into this view
                        // when it is ready.
                        Glide.with(this@MensajesClienteActivity).load(fileUrl).into(this)
                    })
                    // Caption
                    if (caption.isNotEmpty()) addView(makeMetaText(caption))
                    // Fecha/hora
                    if (fecha.isNotEmpty()) addView(makeMetaText(fecha))
                }
            }
            // Si es audio, usar PlayerView
            else if (audioPattern.containsMatchIn(fileUrl)) {
                // The audio bubble is 70% of the screen width and holds an ExoPlayer plus speed
                // buttons. The caption and the date after the URL are not displayed.
                return LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        (resources.displayMetrics.widthPixels * 0.7f).toInt(),
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { if (isEnviado) setMargins(64,8,16,8) else setMargins(16,8,64,8) }
                    background = resources.getDrawable(
                        if (isEnviado) R.drawable.bg_mensaje_enviado else R.drawable.bg_mensaje_recibido,
                        theme
                    )
                    setPadding(8, 8, 8, 8)
                    // PlayerView
                    val playerView = PlayerView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        useController = true
                        // Controles siempre visibles
                        setControllerShowTimeoutMs(0)
                        // A controller timeout of 0 and no hiding on touch keep the play controls
                        // on screen.
                        setControllerHideOnTouch(false)
                    }
                    addView(playerView)
                    // Configurar ExoPlayer
                    val player = ExoPlayer.Builder(this@MensajesClienteActivity).build()
                    // Added to reproductores so onDestroy releases it. prepare() is called for
                    // every audio bubble as soon as it is built.
                    reproductores.add(player)
                    playerView.player = player
                    player.setMediaItem(MediaItem.fromUri(Uri.parse(fileUrl)))
                    player.prepare()
                    // Controles de velocidad
                    val speedLayout = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { setMargins(0,8,0,0); gravity = Gravity.END }
                        // These buttons set the playback speed to 1× or 2× on this bubble's player
                        // only.
                        val btn1 = Button(context).apply { text = "1×"; setOnClickListener { player.playbackParameters = PlaybackParameters(1f) } }
                        val btn2 = Button(context).apply { text = "2×"; setOnClickListener { player.playbackParameters = PlaybackParameters(2f) } }
                        addView(btn1)
                        addView(btn2)
                    }
                    addView(speedLayout)
                }
            }
            // Si es video, preview de video y caption
            else if (videoPattern.containsMatchIn(fileUrl)) {
                // The video bubble is 80% of the screen width, and the player is as tall as 60% of
                // the screen width. All text after the URL is shown in one meta line. Example: on
                // a 1080 px screen the bubble is 864 px wide and the player 648 px tall.
                return LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        (resources.displayMetrics.widthPixels * 0.8f).toInt(),
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { if (isEnviado) setMargins(64,8,16,8) else setMargins(16,8,64,8) }
                    background = resources.getDrawable(
                            if (isEnviado) R.drawable.bg_mensaje_enviado else R.drawable.bg_mensaje_recibido,
                            theme
                            )
                    setPadding(8, 8, 8, 8)
                    // PlayerView para video
                    val playerView = PlayerView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (resources.displayMetrics.widthPixels * 0.6f).toInt()
                        )
                        useController = true
                    }
                    addView(playerView)
                    // Built with the view's context, which is this activity, and added to
                    // reproductores so onDestroy releases it.
                    val player = ExoPlayer.Builder(context).build()
                    reproductores.add(player)
                    playerView.player = player
                    player.setMediaItem(MediaItem.fromUri(Uri.parse(fileUrl)))
                    player.prepare()
                    // Caption y fecha
                    addView(makeMetaText(textoTrasUrl))
                }
            }
            // Si es documento, preview de icono y caption
            else if (documentPattern.containsMatchIn(fileUrl)) {
                // The document bubble shows a 40 dp icon that opens the URL with ACTION_VIEW, then
                // the text after the URL.
                return LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { if (isEnviado) setMargins(64,8,16,8) else setMargins(16,8,64,8) }
                    background = resources.getDrawable(
                        if (isEnviado) R.drawable.bg_mensaje_enviado else R.drawable.bg_mensaje_recibido,
                        theme
                    )
                    setPadding(8, 8, 8, 8)
                    // Icono documento
                    addView(ImageView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            (40 * resources.displayMetrics.density).toInt(),
                            (40 * resources.displayMetrics.density).toInt()
                        )
                        setImageResource(R.drawable.ic_document)
                        setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl))) }
                    })
                    // Fecha
                    addView(makeMetaText(textoTrasUrl))
                }
            }
        }

        // Determinar si el mensaje tiene una última línea tras el último "\n" (la fecha)
        val lastNewlineIndex = texto.lastIndexOf('\n')
        // There is a date line only when the text has a newline with something after it. Example:
        // "Hola\n14:28:05" has its last newline at index 4 and a length of 13, so characters 5 to
        // 13 are styled. Text that ends in a newline is shown plain.
        val containsDate = lastNewlineIndex != -1 && lastNewlineIndex < texto.length - 1

        val tv = TextView(this)
        if (containsDate) {
            // Usa SpannableStringBuilder para color y tamaño
            val sb = SpannableStringBuilder(texto)
            val start = lastNewlineIndex + 1
            val end = texto.length
            // The last line is light grey, at 70% size, and aligned opposite to the text
            // direction, which is the right side in left-to-right text.
            sb.setSpan(ForegroundColorSpan(Color.LTGRAY), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(RelativeSizeSpan(0.7f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Alinear la fecha a la derecha
            sb.setSpan(
                AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tv.text = sb
        } else {
            tv.text = texto
        }

        tv.apply {
            setPadding(16, 12, 16, 12)
            setTextColor(Color.WHITE)
            background = resources.getDrawable(
                if (isEnviado) R.drawable.bg_mensaje_enviado else R.drawable.bg_mensaje_recibido,
                theme
            )
            maxWidth = (resources.displayMetrics.widthPixels * 0.7f).toInt()
            // compensar alineación en el contenedor
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The wider 64 px margin sits on the side away from the sender: at the start for
                // sent bubbles and at the end for received ones.
                if (isEnviado) setMargins(64, 8, 16, 8) else setMargins(16, 8, 64, 8)
            }
            // Plain web URLs become tappable cyan links. URLs with no recognised file extension
            // end up here as well.
            Linkify.addLinks(this, Linkify.WEB_URLS)
            setLinkTextColor(Color.CYAN)
        }
        return tv
    }



    /**
     * Formatea un timestamp en segundos epoch: solo la hora si es de hoy,
     * si no la fecha completa (p. ej. "Mié, 19 Jun 2025 14:28:05").
     */
    fun formatearTimestamp(epochSeconds: Long): String {
        // Convertir de segundos a Date (el String hereda la zona horaria local del dispositivo)
        val date = Date(epochSeconds * 1000L)
        // A message counts as today when it has the same YEAR and DAY_OF_YEAR in the device's time
        // zone. Example: yesterday at the same clock time differs in DAY_OF_YEAR, and this day
        // last year differs in YEAR, so both get the full format.
        val calMensaje = Calendar.getInstance().apply { time = date }
        val calHoy = Calendar.getInstance()

        // Si pertenece al mismo día, solo mostramos hora:
        return if (
            calMensaje.get(Calendar.YEAR) == calHoy.get(Calendar.YEAR)
            && calMensaje.get(Calendar.DAY_OF_YEAR) == calHoy.get(Calendar.DAY_OF_YEAR)
        ) {
            // A new SimpleDateFormat is built on each call. Both formats use the default locale,
            // so day and month names follow the device language.
            val sdfHora = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            sdfHora.format(date)
        } else {
            // Si es otro día, mostramos fecha completa
            val sdfCompleto = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.getDefault())
            sdfCompleto.format(date)
        }
    }

    /**
     * Small 10 sp light grey text, aligned to the end with 2 dp of top padding, used for captions
     * and dates under media previews.
     */
    private fun makeMetaText(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(Color.LTGRAY)
            textSize = 10f
            gravity = Gravity.END
            setPadding(0, (2 * resources.displayMetrics.density).toInt(), 0, 0)
        }
    }

}
