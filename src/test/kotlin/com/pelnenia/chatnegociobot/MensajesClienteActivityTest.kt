/*
 * Robolectric tests of the chat screen MensajesClienteActivity, plus Galeria, a content provider
 * that serves files from the cache directory when a file is attached. Most tests reach the chat as
 * a user would: abrirChat logs in, clicks the conversation in the list and waits for messages.
 * Each test then acts on the views and checks either the views or the fake server's stored
 * messages, files and conversations. Attachments go from adjuntar through Galeria, which reads the
 * file that adjuntar wrote into cacheDir. Voice notes are written by hand into the activity's
 * audioFile. Some tests read private fields by reflection, and they send scroll and touch events
 * directly because Robolectric does not draw.
 */
package com.pelnenia.chatnegociobot

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.pelnenia.chatnegociobot.stubs.CuentaGoogleSimulada
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** El selector de archivos del teléfono: sirve archivos con su nombre y su tipo, como una galería. */
class Galeria : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Picks the MIME type from the extension: png gives image/png, mp4 gives video/mp4, and any
     * other extension gives null.
     */
    override fun getType(uri: Uri) = mapOf("png" to "image/png", "mp4" to "video/mp4")[uri.lastPathSegment!!.substringAfterLast('.')]
    /**
     * Opens the file of the same name in the cache directory in read-only mode. adjuntar writes
     * that file before the pick.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Galeria only serves files: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MensajesClienteActivityTest {

    /**
     * Full numbers of the two seeded clients, which the list shows ending in "1111 1111" and "2222
     * 2222".
     */
    private val ana = "5215511111111"
    private val bruno = "5215522222222"

    /** El último chat abierto, para cerrarlo como lo haría el sistema. */
    private lateinit var controlador: ActivityController<MensajesClienteActivity>

    @Before fun reiniciar() = servidor.reiniciar()

    /** Inicia sesión, toca la conversación en la lista y espera a que el chat cargue. */
    private fun abrirChat(telefonoMostrar: String): MensajesClienteActivity {
        val lista = iniciarSesion().get()
        vistaCon(lista.window.decorView, telefonoMostrar)!!.performClick()
        esperar { shadowOf(lista).peekNextStartedActivity() != null }
        // Stored in the field so a test can later close the chat through pause, stop and destroy.
        controlador = siguiente(lista, MensajesClienteActivity::class.java)
        val chat = controlador.get()
        // Messages load asynchronously, so waiting for the first child keeps the assertions from
        // running against an empty container.
        esperar { chat.contenedorMensajes.childCount > 0 }
        return chat
    }

    /**
     * Collects raiz and every descendant that is an instance of clase, depth first with each
     * parent before its children.
     */
    private fun <T : View> vistas(raiz: View, clase: Class<T>): List<T> =
        (if (clase.isInstance(raiz)) listOf(clase.cast(raiz)!!) else emptyList()) +
            if (raiz is ViewGroup) (0 until raiz.childCount).flatMap { vistas(raiz.getChildAt(it), clase) } else emptyList()

    private fun textosDialogo() = textos(ShadowDialog.getLatestDialog().window!!.decorView)

    private fun escribirYEnviar(chat: MensajesClienteActivity, texto: String) {
        chat.editNuevoMensaje.setText(texto)
        chat.findViewById<View>(R.id.btnEnviar).performClick()
    }

    /** Elige un archivo en el selector, como lo haría el usuario. */
    private fun adjuntar(chat: MensajesClienteActivity, nombre: String) {
        // The file must exist in cacheDir before the pick, because Galeria.openFile reads it from
        // there by name.
        File(chat.cacheDir, nombre).writeBytes(byteArrayOf(1, 2, 3, 4))
        // Registers Galeria under the authority galeria.prueba, so the URI returned below resolves
        // to it.
        Robolectric.setupContentProvider(Galeria::class.java, "galeria.prueba")
        chat.findViewById<View>(R.id.btnImagen).performClick()
        val pedido = shadowOf(chat).nextStartedActivityForResult
        // The attach button must ask with ACTION_GET_CONTENT. The answer is a content URI whose
        // last segment is the file name.
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        shadowOf(chat).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://galeria.prueba/$nombre")))
    }

    /** Pulsa el icono de borrar del final de la caja de texto. */
    private fun tocarIconoBorrar(caja: EditText) {
        // A single ACTION_UP at x = width − 2 and y = 5 hits the right end of the box. No
        // ACTION_DOWN is sent before it.
        caja.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, caja.width - 2f, 5f, 0))
    }

    @Test fun cargaLaConversacionConFechasMarcasContextoYArchivos() {
        // The second seeded conversation holds text with dates, the read mark ✔✔, the failed mark
        // ❌, an audio and a video shown as PlayerViews, a document icon and a link. The client
        // name field and the bot switch reflect that conversation.
        val chat = abrirChat("2222 2222")
        val c = chat.contenedorMensajes
        assertNotNull(vistaCon(c, "Hola, ¿tienen envío a domicilio?\nWed, 02 Dec 2026 09:00:00"))
        assertTrue(textos(c).containsAll(listOf("Hola, ¿tienen envío a domicilio?", "✔✔", "❌", "Wed, 02 Dec 2026 09:02:00")))
        assertEquals(2, vistas(c, PlayerView::class.java).size) // audio y video
        // Takes plain ImageViews only, leaving out ImageButtons, and maps each to the resource its
        // drawable came from, so the document icon can be matched by id. Views without a drawable
        // map to null.
        val iconos = vistas(c, ImageView::class.java).filter { it !is ImageButton }.map { it.drawable?.let { d -> shadowOf(d).createdFromResId } }
        assertTrue(R.drawable.ic_document in iconos)
        assertEquals("Bruno", chat.editNombreCliente.text.toString())
        assertEquals("Bot inactivo", chat.findViewById<Switch>(R.id.switchBot).text)

        val enlace = vistaCon(c, "pagar pedido")!!
        // The link text must carry exactly one UrlClickableSpan. Clicking it must fire ACTION_VIEW
        // with the full URL, query string included.
        val span = (enlace.text as Spanned).getSpans(0, enlace.text.length, UrlClickableSpan::class.java).single()
        span.onClick(enlace)
        val abierto = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("https://app.example/pagar?pedido=77", abierto.dataString)

        // Al cerrar el chat se sueltan los reproductores de audio y video
        val hilos = vistas(c, PlayerView::class.java).map { (it.player as ExoPlayer).playbackLooper.thread }
        controlador.pause().stop().destroy()
        hilos.forEach { it.join(5_000); assertFalse(it.isAlive) }
    }

    @Test fun alSubirHastaArribaCargaLosMensajesAnteriores() {
        val chat = abrirChat("1111 1111")
        val c = chat.contenedorMensajes
        // The first page starts at "pregunta 3" and holds 10 views.
        assertTrue(textos(c.getChildAt(0))[0].startsWith("Ana pregunta 3\n"))
        val scroll = chat.findViewById<ScrollView>(R.id.scrollViewMensajes)
        // Advancing the main looper one second lets the initial scroll toward the newest message
        // run, which scrollY > 0 confirms.
        shadowOf(chat.mainLooper).idleFor(Duration.ofSeconds(1))
        assertTrue(scroll.scrollY > 0)
        scroll.scrollTo(0, 0)
        // Lo que hace la pasada de dibujo de la ventana tras un desplazamiento (Robolectric no dibuja)
        android.view.ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(scroll.viewTreeObserver)
        // Reaching the top must put older messages in front until "pregunta 1" is the first one.
        esperar { textos(c.getChildAt(0))[0].startsWith("Ana pregunta 1\n") }
        assertTrue(textos(c.getChildAt(1))[0].startsWith("Respuesta 2 a Ana\n"))
        // 12 views means the 10 from the first page plus 2 older messages.
        assertEquals(12, c.childCount)
    }

    @Test fun enviarUnTextoYUnEnlaceADocumento() {
        val chat = abrirChat("1111 1111")
        escribirYEnviar(chat, "Hola Ana")
        // An emptied box marks the end of the send, after which the server's last message is
        // checked.
        esperar { chat.editNuevoMensaje.text.isEmpty() }
        val enviado = servidor.mensajesDe(ana).last()
        assertEquals("Hola Ana", enviado.getString("mensaje_enviado"))
        assertEquals("text", enviado.getString("tipo"))
        assertTrue(textos(chat.contenedorMensajes.getChildAt(chat.contenedorMensajes.childCount - 1))[0].startsWith("Hola Ana\n"))

        // A URL ending in .pdf under the files path is sent as type document. The seed has 12
        // messages, so two sends make 14.
        escribirYEnviar(chat, "https://app-mensajeria.example/files/lista.pdf")
        esperar { servidor.mensajesDe(ana).size == 14 }
        assertEquals("document", servidor.mensajesDe(ana).last().getString("tipo"))
    }

    @Test fun envioRechazadoMuestraElErrorYDesbloqueaLaCaja() {
        val chat = abrirChat("1111 1111")
        // Changing the server's WhatsApp token makes the app's token stale, so the send is
        // rejected. The error dialog appears, the box stays editable with its text, and the server
        // keeps only its 12 seeded messages.
        servidor.redes.put("token_wa", "token-renovado")
        escribirYEnviar(chat, "Hola Ana")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(textosDialogo().containsAll(listOf("Error al enviar", "Token de acceso inválido para wa")))
        assertNotNull(chat.editNuevoMensaje.keyListener)
        assertEquals("Hola Ana", chat.editNuevoMensaje.text.toString())
        assertEquals(12, servidor.mensajesDe(ana).size)
    }

    @Test fun responderAUnMensajeYCancelarLaRespuesta() {
        val chat = abrirChat("1111 1111")
        // Received messages are RelativeLayouts tagged with their WhatsApp id. Clicking child 1
        // reveals the ↩️ and 📋 actions.
        val recibido = chat.contenedorMensajes.findViewWithTag<RelativeLayout>("wamid.seed11")
        recibido.getChildAt(1).performClick()
        vistaCon(recibido, "↩️")!!.performClick()
        assertEquals("Ana pregunta 11", chat.txtReplyPreview.text.toString())
        escribirYEnviar(chat, "Sí, claro")
        esperar { chat.replyPreview.visibility == View.GONE }
        // A reply carries the quoted message's id and text as id_contexto_wa and texto_contextual.
        assertEquals("wamid.seed11", servidor.mensajesDe(ana).last().getString("id_contexto_wa"))
        assertEquals("Ana pregunta 11", servidor.mensajesDe(ana).last().getString("texto_contextual"))

        vistaCon(recibido, "↩️")!!.performClick()
        // After the reply is cancelled, the next message goes out with an empty id_contexto_wa,
        // making 14 messages in total.
        chat.findViewById<View>(R.id.btnCancelReply).performClick()
        assertEquals(View.GONE, chat.replyPreview.visibility)
        escribirYEnviar(chat, "Sin cita")
        esperar { servidor.mensajesDe(ana).size == 14 }
        assertEquals("", servidor.mensajesDe(ana).last().getString("id_contexto_wa"))
    }

    @Test fun copiarUnMensajeRecibido() {
        val chat = abrirChat("1111 1111")
        val recibido = chat.contenedorMensajes.findViewWithTag<RelativeLayout>("wamid.seed9")
        recibido.getChildAt(1).performClick()
        vistaCon(recibido, "📋")!!.performClick()
        val portapapeles = chat.getSystemService(ClipboardManager::class.java)
        assertEquals("Ana pregunta 9", portapapeles.primaryClip!!.getItemAt(0).text)
        assertTrue(ShadowToast.showedToast("Texto copiado al portapapeles"))
    }

    @Test fun escribirBarraOfreceLasRespuestasRapidasActivas() {
        val chat = abrirChat("1111 1111")
        // A slash opens the quick-reply picker with only the active shortcodes, two in the seed.
        // Picking position 1 replaces the slash and keeps the text before it, so "Buenas /"
        // becomes "Buenas " followed by the reply.
        chat.editNuevoMensaje.setText("Buenas /")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialogo = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val lista = vistas(dialogo.window!!.decorView, android.widget.ListView::class.java).single()
        assertEquals(2, lista.adapter.count)
        lista.performItemClick(null, 1, 0)
        assertEquals("Buenas Nuestro horario es de 9 a 18 h.", chat.editNuevoMensaje.text.toString())
    }

    @Test fun sinRespuestasRapidasActivasLoAvisa() {
        // Marks every shortcode inactive on the server before the chat loads them, so the picker
        // has nothing to offer.
        servidor.shortcodes.let { for (i in 0 until it.length()) it.getJSONObject(i).put("activo", 0) }
        val chat = abrirChat("1111 1111")
        chat.editNuevoMensaje.setText("/")
        esperar { ShadowToast.showedToast("No hay respuestas rápidas disponibles.") }
    }

    @Test fun adjuntarUnArchivoLoSubeYPoneSuDireccion() {
        // Membership 1 with 0 days left still allows uploads. The next test, without a membership,
        // gets the expired-trial dialog instead.
        servidor.fijarMembresia(1, 0, "Estándar")
        val chat = abrirChat("1111 1111")
        adjuntar(chat, "foto.png")
        esperar { chat.editNuevoMensaje.text.startsWith("https://") }
        // The server must hold exactly one file, whose name ends in -foto.png after a prefix. The
        // box then holds that file's URL, typing is locked (keyListener is null), and the send
        // type is image.
        val nombre = servidor.archivos.keys.single()
        assertTrue(nombre.endsWith("-foto.png"))
        assertEquals("https://app-mensajeria.example/files/$nombre", chat.editNuevoMensaje.text.toString())
        assertNull(chat.editNuevoMensaje.keyListener)
        assertEquals("image", chat.tipoEnvio)
    }

    @Test fun sinMembresiaNiPruebaNoSePuedenSubirArchivos() {
        val chat = abrirChat("1111 1111")
        adjuntar(chat, "foto.png")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Without a membership, the seeded account gets the "Prueba expiró" dialog and no file
        // reaches the server.
        assertTrue("Prueba expiró" in textosDialogo())
        assertTrue(servidor.archivos.isEmpty())
    }

    @Test fun grabarUnaNotaDeVozSubirlaYEscucharla() {
        servidor.fijarMembresia(1, 0, "Estándar")
        val chat = abrirChat("1111 1111")
        shadowOf(chat.application as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val btnMic = chat.findViewById<ImageButton>(R.id.btnMic)
        // Reads a private field of the chat by reflection. Here it is used for audioFile and
        // mediaPlayer.
        val campo = { nombre: String -> MensajesClienteActivity::class.java.getDeclaredField(nombre).apply { isAccessible = true }.get(chat) }
        // El micrófono: el MediaRecorder de Robolectric no escribe nada, así que la prueba deja la
        // grabación en el archivo que se le indicó
        val grabar = { bytes: ByteArray ->
            btnMic.performClick()
            assertEquals(R.drawable.ic_stop, shadowOf(btnMic.drawable).createdFromResId)
            val grabacion = campo("audioFile") as File
            grabacion.writeBytes(bytes)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(grabacion.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
            btnMic.performClick()
            assertEquals(R.drawable.ic_mic, shadowOf(btnMic.drawable).createdFromResId)
            grabacion
        }
        // The first recording's bytes 9, 8, 7 must reach the server unchanged as an .m4a file, and
        // the send type must become audio. In grabar, MediaInfo(1000, 0) gives the shadow player a
        // 1000 ms duration with no preparation delay.
        grabar(byteArrayOf(9, 8, 7))
        esperar { chat.editNuevoMensaje.text.startsWith("https://") }
        val (nombre, bytes) = servidor.archivos.entries.single()
        assertEquals(listOf<Byte>(9, 8, 7), bytes.toList())
        assertTrue(nombre, nombre.endsWith(".m4a"))
        assertEquals("audio", chat.tipoEnvio)

        chat.btnPlayAudio.performClick()
        assertEquals(R.drawable.ic_pause, shadowOf(chat.btnPlayAudio.drawable).createdFromResId)
        chat.btnPlayAudio.performClick()
        // The first player is kept so the test can check that the second recording gets a fresh
        // MediaPlayer.
        val primera = campo("mediaPlayer") as MediaPlayer
        chat.findViewById<View>(R.id.btnEnviar).performClick()
        esperar { servidor.mensajesDe(ana).size == 13 }
        assertEquals("audio", servidor.mensajesDe(ana).last().getString("tipo"))

        // After the send, playing the new recording must use its own file and reach STARTED.
        val segunda = grabar(byteArrayOf(6, 5))
        chat.btnPlayAudio.performClick()
        val reproductor = campo("mediaPlayer") as MediaPlayer
        assertNotSame(primera, reproductor)
        assertEquals(DataSource.toDataSource(segunda.absolutePath), shadowOf(reproductor).dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(reproductor).state)
    }

    @Test fun elIconoDeBorrarQuitaElArchivoSubido() {
        servidor.fijarMembresia(1, 0, "Estándar")
        val chat = abrirChat("1111 1111")
        adjuntar(chat, "foto.png")
        esperar { chat.editNuevoMensaje.text.startsWith("https://") }
        // Clearing the uploaded file deletes it from the server, empties the box and makes it
        // editable again.
        tocarIconoBorrar(chat.editNuevoMensaje)
        esperar { servidor.archivos.isEmpty() }
        assertEquals("", chat.editNuevoMensaje.text.toString())
        assertNotNull(chat.editNuevoMensaje.keyListener)
    }

    @Test fun siElBorradoFallaLoAvisa() {
        servidor.fijarMembresia(1, 0, "Estándar")
        val chat = abrirChat("1111 1111")
        adjuntar(chat, "foto.png")
        esperar { chat.editNuevoMensaje.text.startsWith("https://") }
        // Emptying the server's files makes the delete fail. The failure must appear as a toast
        // with the server's message.
        servidor.archivos.clear()
        tocarIconoBorrar(chat.editNuevoMensaje)
        esperar { ShadowToast.showedToast("Error borrando: El archivo no existe") }
    }

    @Test fun renombrarAlClienteConHechoYAlCerrar() {
        val chat = abrirChat("1111 1111")
        chat.editNombreCliente.setText("Ana María")
        // IME Done saves the name and keeps the chat open. Cerrar then saves the newer name and
        // finishes the chat.
        chat.editNombreCliente.onEditorAction(EditorInfo.IME_ACTION_DONE)
        esperar { servidor.conversacion(ana)!!.getString("nombre") == "Ana María" }
        assertEquals("Nombre del cliente actualizado", ShadowToast.getTextOfLatestToast())
        assertFalse(chat.isFinishing)

        chat.editNombreCliente.setText("Ana M.")
        chat.findViewById<View>(R.id.buttonCerrar).performClick()
        esperar { chat.isFinishing }
        assertEquals("Ana M.", servidor.conversacion(ana)!!.getString("nombre"))
    }

    @Test fun elInterruptorActivaElBot() {
        val chat = abrirChat("2222 2222")
        val interruptor = chat.findViewById<Switch>(R.id.switchBot)
        // The switch label changes at once. The server must then store bot_activo = 1 and
        // tiempo_bot_activo = 60.
        interruptor.performClick()
        assertEquals("Bot activo", interruptor.text)
        esperar { servidor.conversacion(bruno)!!.getInt("bot_activo") == 1 }
        assertEquals(60, servidor.conversacion(bruno)!!.getInt("tiempo_bot_activo"))
    }

    @Test fun cerrarUnChatAbiertoDesdeUnaNotificacionVuelveALaLista() {
        iniciarSesion()
        // The service is only built, not started, so that its notification method can be called.
        // The chat is then opened from the notification's saved intent, and Cerrar must start
        // ListaTelefonos.
        Robolectric.buildService(WebSocketService::class.java).get()
            .showNotification(contexto, "Ana López", "Hola", ana, "wa", "wamid.seed11")
        val aviso = shadowOf(contexto.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val chat = Robolectric.buildActivity(MensajesClienteActivity::class.java, shadowOf(aviso.contentIntent).savedIntent).setup().get()
        esperar { chat.contenedorMensajes.childCount > 0 }
        chat.findViewById<View>(R.id.buttonCerrar).performClick()
        assertTrue(chat.isFinishing)
        assertEquals(ListaTelefonos::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test fun unMensajeNuevoDelChatSeMuestraUnaVezYSeMarcaVisto() {
        val chat = abrirChat("1111 1111")
        // The message is stored on the server, and the record that comes back supplies the id and
        // timestamp that the broadcast carries.
        val aviso = servidor.entregarMensaje(ana, "¿Siguen abiertos?")
        // Lo que WebSocketService difunde por cada aviso (dos veces: el segundo se descarta)
        val difusion = Intent("com.pelnenia.NEW_MESSAGE").putExtra("telefono_wa", ana)
            .putExtra("mensaje", "").putExtra("mensaje_recibido", "¿Siguen abiertos?")
            .putExtra("timestamp", aviso.getLong("timestamp_wa")).putExtra("idWa", aviso.getString("id_wa"))
        repeat(2) { LocalBroadcastManager.getInstance(chat).sendBroadcast(difusion) }
        esperar { servidor.mensajesDe(ana).last().optBoolean("visto") }
        // The chat marks the message seen on the server. 10 loaded views plus 1 new one make 11,
        // which shows the repeated broadcast added nothing.
        assertEquals(11, chat.contenedorMensajes.childCount)
        assertTrue(textos(chat.contenedorMensajes.getChildAt(10))[0].startsWith("¿Siguen abiertos?\n"))
    }

    @Test fun unIdTokenCaducadoSeRenuevaYLaCargaSeReintenta() {
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login.findViewById<View>(R.id.buttonGoogleSignIn).performClick()
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            CuentaGoogleSimulada.resultadoDeLaPantalla("tienda@negocio.example"))
        esperar { login.isFinishing }
        // Pasó más de una hora: el token de la sesión ya venció
        val caducado = idToken("tienda@negocio.example", System.currentTimeMillis() / 1000 - 60)
        prefs().edit().putString("id_token", caducado).commit()
        val chat = Robolectric.buildActivity(MensajesClienteActivity::class.java,
            Intent(contexto, MensajesClienteActivity::class.java).putExtra("telefono_wa", ana).putExtra("tipo_red", "wa")).setup().get()
        // Right after opening with the expired token, the chat shows no messages.
        shadowOf(chat.mainLooper).idle()
        assertEquals(0, chat.contenedorMensajes.childCount)
        // After two seconds of looper time, the token is renewed and the load retried until all 10
        // messages appear. The new token must differ from the old one and pass
        // Utilidades.esIdTokenValido.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        esperar { chat.contenedorMensajes.childCount == 10 }
        val renovado = prefs().getString("id_token", "")!!
        assertNotEquals(caducado, renovado)
        assertTrue(Utilidades.esIdTokenValido(renovado))
        // Lo que se envía después lleva el token renovado
        escribirYEnviar(chat, "Gracias")
        esperar { servidor.mensajesDe(ana).last().optString("mensaje_enviado") == "Gracias" }
    }

    @Test fun elBotonCambiarTokenGuardaElTokenDeMarcador() {
        val chat = abrirChat("1111 1111")
        chat.findViewById<View>(R.id.btnCambiarToken).performClick()
        // The button stores the fixed string shown as id_token, surrounding quotes included.
        assertEquals("\"ID_TOKEN_PLACEHOLDER\"", prefs().getString("id_token", ""))
        assertTrue(ShadowToast.showedToast("Token cambiado"))
    }

    @Test fun siLaCargaFallaElChatQuedaVacio() {
        val lista = iniciarSesion().get()
        // A password changed on the server makes the chat's load fail. After half a second and an
        // idle looper, there are no messages and no client name.
        servidor.usuarios.getJSONObject(0).put("password", "cambiada")
        val chat = Robolectric.buildActivity(MensajesClienteActivity::class.java,
            Intent(contexto, MensajesClienteActivity::class.java).putExtra("telefono_wa", ana).putExtra("tipo_red", "wa")).setup().get()
        Thread.sleep(500); shadowOf(lista.mainLooper).idle()
        assertEquals(0, chat.contenedorMensajes.childCount)
        assertEquals("", chat.editNombreCliente.text.toString())
    }
}
