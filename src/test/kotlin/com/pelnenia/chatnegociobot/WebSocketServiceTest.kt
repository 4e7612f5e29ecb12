/*
 * Robolectric tests of the background connection, in which WebSocketJobService starts
 * WebSocketService. That service connects to the fake server and identifies itself with the QR
 * name saved at login. Messages the server pushes become notifications and local
 * com.pelnenia.NEW_MESSAGE broadcasts, and an open chat shows them. The receiver registered in
 * reiniciar records every broadcast in difundidos. Other tests cover dropping a repeated id_wa,
 * reconnecting after the server cuts connections, and stopping when no QR is stored.
 */
package com.pelnenia.chatnegociobot

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper.getMainLooper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest {

    private val ana = "5215511111111"
    /**
     * Every local NEW_MESSAGE broadcast, in arrival order, for the tests to count and inspect.
     */
    private val difundidos = mutableListOf<Intent>()

    @Before fun reiniciar() {
        servidor.reiniciar()
        // A new receiver is registered before each test, on the same context the service
        // broadcasts through.
        LocalBroadcastManager.getInstance(contexto).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { difundidos.add(i) }
        }, IntentFilter("com.pelnenia.NEW_MESSAGE"))
    }

    /** El trabajo que programó el inicio de sesión arranca el servicio, que se conecta con su QR. */
    private fun arrancarServicio() {
        // onStartJob gets null parameters. The job must start WebSocketService, which the shadow
        // records as the next started service.
        Robolectric.buildService(WebSocketJobService::class.java).create().get().onStartJob(null)
        val intent = shadowOf(contexto as Application).nextStartedService
        assertEquals(WebSocketService::class.java.name, intent.component!!.className)
        // Creates the service and starts it with the captured intent (flags 0, start id 1). The
        // helper returns only once the server sees a connection.
        Robolectric.buildService(WebSocketService::class.java, intent).create().startCommand(0, 1)
        esperar { servidor.conectados.isNotEmpty() }
    }

    private fun notificaciones() = shadowOf(contexto.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun unMensajeNuevoLlegaComoNotificacionYAlChatAbierto() {
        val lista = iniciarSesion().get()
        arrancarServicio()
        // Every connection attempt must identify itself with the QR name stored at login.
        assertTrue(servidor.nombresRecibidos.all { it == "qr-tienda-001" })
        // La revisión inmediata no deja una segunda conexión abierta
        Thread.sleep(500)
        assertEquals(1, servidor.conectados.size)
        vistaCon(lista.window.decorView, "1111 1111")!!.performClick()
        esperar { shadowOf(lista).peekNextStartedActivity() != null }
        val chat = siguiente(lista, MensajesClienteActivity::class.java).get()
        esperar { chat.contenedorMensajes.childCount == 10 }

        // The pushed message must reach the open chat as the 11th view and also appear as a
        // notification titled with the client's name. Tapping that notification opens this chat
        // with desde_notificacion true, and the phone number is saved in preferences.
        servidor.entregarMensaje(ana, "¿Tienen talla M?")
        esperar { chat.contenedorMensajes.childCount == 11 }
        assertTrue(textos(chat.contenedorMensajes.getChildAt(10))[0].startsWith("¿Tienen talla M?\n"))
        val aviso = notificaciones().first { it.extras.getString("android.text") == "¿Tienen talla M?" }
        assertEquals("Ana López", aviso.extras.getString("android.title"))
        val toque = shadowOf(aviso.contentIntent).savedIntent
        assertEquals(MensajesClienteActivity::class.java.name, toque.component!!.className)
        assertEquals(ana, toque.getStringExtra("telefono_wa"))
        assertTrue(toque.getBooleanExtra("desde_notificacion", false))
        assertEquals(ana, prefs().getString("telefono_wa", ""))
    }

    @Test fun unIdWaRepetidoSeDescarta() {
        iniciarSesion()
        arrancarServicio()
        val aviso = servidor.entregarMensaje(ana, "Hola")
        esperar { difundidos.size == 1 }
        // Pushing the same record again repeats its id_wa, so only the next distinct message
        // produces the second broadcast. The repeated id is kept in last_id_wa_list.
        servidor.empujar(aviso)
        servidor.entregarMensaje(ana, "¿Sigue ahí?")
        esperar { difundidos.size == 2 }
        assertEquals(listOf("Hola", "¿Sigue ahí?"), difundidos.map { it.getStringExtra("mensaje_recibido") })
        assertTrue(aviso.getString("id_wa") in prefs().getStringSet("last_id_wa_list", emptySet())!!)
    }

    @Test fun unaConexionCaidaSeVuelveAHacer() {
        iniciarSesion()
        arrancarServicio()
        // Connections are cut and the name log is cleared, so any name that arrives afterwards
        // proves a new connection.
        servidor.cortarConexiones()
        servidor.nombresRecibidos.clear()
        // La revisión de cada minuto vuelve a conectar en cuanto el servicio nota la caída; cada
        // intento tiene su tiempo para el saludo, como lo tendría en el minuto entre revisiones
        esperar { shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1)); Thread.sleep(1000); servidor.nombresRecibidos.isNotEmpty() }
        servidor.entregarMensaje(ana, "Después del corte")
        esperar { difundidos.size == 1 }
    }

    @Test fun sinQrElServicioSeDetieneLimpio() {
        // With no QR stored, because nobody logged in, the service stops itself during create.
        // Destroying it afterwards must leave the server untouched.
        val servicio = Robolectric.buildService(WebSocketService::class.java).create()
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
        servicio.destroy()
        assertTrue(servidor.nombresRecibidos.isEmpty())
    }
}
