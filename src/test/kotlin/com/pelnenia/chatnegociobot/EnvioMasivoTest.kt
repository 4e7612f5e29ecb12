/*
 * Robolectric tests that drive the mass-send screen end to end against the shared simulated
 * server. Each test logs in through the form, opens EnvioMasivo from the list's menu, taps a
 * category's send icon and accepts the dialog. The send timers run on the main looper, so the
 * tests advance its clock with idleFor. They then check the templates the server accepted, the
 * reports it received and the SMS shadow's last message. Tests that must send set a Platinum
 * membership first; without it, sending is blocked.
 */
package com.pelnenia.chatnegociobot

import android.Manifest
import android.app.Application
import android.content.Intent
import android.telephony.SmsManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnvioMasivoTest {

    /**
     * Clears the server and the remembered SMS so that a send from an earlier test cannot satisfy
     * a check in a later one.
     */
    @Before fun reiniciar() {
        servidor.reiniciar()
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
    }

    /** Inicia sesión y abre el envío masivo desde el menú de la lista. */
    private fun abrirEnvioMasivo(): EnvioMasivo {
        val lista = iniciarSesion().get()
        shadowOf(lista).clickMenuItem(R.id.action_envio_masivo)
        val envio = siguiente(lista, EnvioMasivo::class.java).get()
        esperar { filas(envio).isNotEmpty() }
        return envio
    }

    /**
     * Idles the looper first so the RecyclerView has laid out its rows; only attached child views,
     * the rows on screen, are returned.
     */
    private fun filas(envio: EnvioMasivo) = envio.findViewById<RecyclerView>(R.id.rvCategorias).let { rv ->
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun fila(envio: EnvioMasivo, categoria: String) = filas(envio).first { categoria in textos(it) }

    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Returns an empty list while no dialog has been shown, so it can be polled.
     */
    private fun textosDialogo() = ShadowDialog.getLatestDialog()?.let { textos(it.window!!.decorView) }.orEmpty()

    /** Pulsa el icono de envío de la categoría y acepta la confirmación. */
    private fun enviarYConfirmar(envio: EnvioMasivo, categoria: String): List<String> {
        fila(envio, categoria).findViewById<View>(R.id.ivAccionWhatsApp).performClick()
        esperar { "Confirmar envío" in textosDialogo() }
        // The text is read before the click, while this dialog is still the latest one.
        val mensaje = textosDialogo()
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return mensaje
    }

    /** Avanza el reloj de Robolectric (los temporizadores del envío) hasta que [listo]. */
    private fun esperarConReloj(paso: Duration, listo: () -> Boolean) {
        // Each round moves the looper clock forward by paso and sleeps 20 ms of real time so that
        // OkHttp responses on other threads can arrive; after 20 s of real time the test fails.
        val fin = System.currentTimeMillis() + 20_000
        while (!listo()) {
            check(System.currentTimeMillis() < fin) { "el envío no llegó al estado esperado" }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(paso)
            Thread.sleep(20)
        }
    }

    @Test fun muestraLasCategoriasDelTipoElegido() {
        val envio = abrirEnvioMasivo()
        assertEquals(listOf(listOf("Clientes frecuentes", "promo_diciembre", "si")), filas(envio).map { textos(it) })

        // Switching to SMS requests SEND_SMS; the rows switch even though the permission is not
        // granted here.
        envio.findViewById<View>(R.id.numerosSMS).performClick()
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(envio).lastRequestedPermission.requestedPermissions.single())
        assertEquals(listOf("Recordatorio SMS", "SMS sin texto"), filas(envio).map { textos(it)[0] })
        envio.findViewById<View>(R.id.numerosWA).performClick()
        assertEquals(listOf("Clientes frecuentes"), filas(envio).map { textos(it)[0] })
    }

    @Test fun envioMasivoDeWhatsAppConReporteYSinRepetirNumeros() {
        servidor.fijarMembresia(2, 0, "Platinum")
        val envio = abrirEnvioMasivo()
        // The category has three numbers, so the confirmation announces 3 messages.
        assertTrue("Se enviarán 3 mensajes de WhatsApp. ¿Deseas continuar?" in enviarYConfirmar(envio, "Clientes frecuentes"))
        // Steps of 500 ms match the WhatsApp timer, one message per step.
        esperarConReloj(Duration.ofMillis(500)) { "Envío WhatsApp completado" in textosDialogo() }
        assertTrue("Se enviaron 3 mensajes de 3" in textosDialogo())

        val primera = servidor.plantillasAceptadas[0]
        assertEquals("5215560000001", primera.getString("to"))
        assertEquals("promo_diciembre", primera.getJSONObject("template").getString("name"))
        val parametros = primera.getJSONObject("template").getJSONArray("components").getJSONObject(0).getJSONArray("parameters")
        assertEquals(listOf("Luis", "20%"), (0 until parametros.length()).map { parametros.getJSONObject(it).getString("text") })
        val reporte = servidor.reportes.single()
        assertEquals("wa", reporte.getString("wa_o_sms"))
        val enviados = reporte.getJSONArray("messages")
        assertEquals(listOf("Enviado", "Enviado", "Enviado"), (0 until 3).map { enviados.getJSONObject(it).getString("estado") })
        assertTrue(enviados.getJSONObject(0).getString("id_wa").startsWith("wamid.plantilla"))

        // A second run after a full one finds every number already sent, so nothing new is queued.
        dialogo().dismiss()
        fila(envio, "Clientes frecuentes").findViewById<View>(R.id.ivAccionWhatsApp).performClick()
        esperar { "No hay números nuevos a enviar en esta categoría." in textosDialogo() }
    }

    @Test fun sinPlatinumNiDiasDePruebaNoHayEnvioMasivo() {
        val envio = abrirEnvioMasivo()
        fila(envio, "Clientes frecuentes").findViewById<View>(R.id.ivAccionWhatsApp).performClick()
        assertTrue("Acceso restringido" in textosDialogo())
        // Two seconds of timer time pass with no accepted template, showing that nothing was
        // queued.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(servidor.plantillasAceptadas.isEmpty())
    }

    @Test fun unaPlantillaRechazadaPorLaCloudApiQuedaComoError() {
        servidor.fijarMembresia(2, 0, "Platinum")
        val envio = abrirEnvioMasivo()
        fila(envio, "Clientes frecuentes").findViewById<View>(R.id.ivAccionWhatsApp).performClick()
        esperar { "Confirmar envío" in textosDialogo() }
        // Cerrar la confirmación con atrás deja la fila lista para volver a tocarla
        dialogo().onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Cancelling must hide the global progress bar again.
        assertEquals(View.GONE, envio.findViewById<View>(R.id.pbGlobal).visibility)
        fila(envio, "Clientes frecuentes").findViewById<View>(R.id.ivAccionWhatsApp).performClick()
        esperar { "Confirmar envío" in textosDialogo() && dialogo().isShowing }
        // The token is revoked after the dialog is shown but before confirming, so the simulated
        // Cloud API rejects all 3 sends and they are recorded as Error.
        servidor.redes.put("token_wa", "token-revocado")
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperarConReloj(Duration.ofMillis(500)) { "Envío WhatsApp completado" in textosDialogo() }
        assertTrue("Se enviaron 0 mensajes de 3" in textosDialogo())
        val primero = servidor.reportes.single().getJSONArray("messages").getJSONObject(0)
        assertEquals("Error", primero.getString("estado"))
        assertTrue(primero.getString("respuesta_meta").contains("Invalid OAuth access token."))
    }

    @Test fun unSegundoToqueDetieneElEnvio() {
        servidor.fijarMembresia(2, 0, "Platinum")
        val envio = abrirEnvioMasivo()
        enviarYConfirmar(envio, "Clientes frecuentes")
        val fila = fila(envio, "Clientes frecuentes")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // After one 500 ms step exactly one template has been accepted, and the row counter shows
        // 2 remaining.
        esperar { servidor.plantillasAceptadas.size == 1 && textos(fila).contains("2") }
        // A second tap on the same icon stops the run; the report still goes out, with only the
        // one row that was sent.
        fila.findViewById<View>(R.id.ivAccionWhatsApp).performClick()
        assertTrue(ShadowToast.showedToast("Envío WhatsApp detenido"))
        esperarConReloj(Duration.ofMillis(500)) { "Envío WhatsApp completado" in textosDialogo() }
        assertTrue("Se enviaron 1 mensajes de 3" in textosDialogo())
        assertEquals(1, servidor.plantillasAceptadas.size)
        assertEquals(1, servidor.reportes.single().getJSONArray("messages").length())
    }

    @Test fun envioMasivoDeSmsCadaSieteSegundosConSuReporte() {
        servidor.fijarMembresia(2, 0, "Platinum")
        val envio = abrirEnvioMasivo()
        shadowOf(envio.application as Application).grantPermissions(Manifest.permission.SEND_SMS)
        envio.findViewById<View>(R.id.numerosSMS).performClick()
        val confirmacion = enviarYConfirmar(envio, "Recordatorio SMS").joinToString()
        // 2 SMS at 7 s each gives the 14 s estimate.
        assertTrue(confirmacion.contains("Se enviarán 2 SMS.\nEl envío tardará aproximadamente 14 s."))
        val sms = shadowOf(SmsManager.getDefault())
        // At 6.9 s nothing has gone out; 0.2 s later, past 7 s, the first SMS is sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(6900))
        assertEquals(null, sms.lastSentTextMessageParams)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("5215570000001", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("Hola Olga, su cita es el 10:00", sms.lastSentTextMessageParams.text)
        // Another 7 s sends the second recipient's text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals("Hola martes, su cita es el 12:00", sms.lastSentTextMessageParams.text)
        esperar { "Envío SMS completado" in textosDialogo() }
        assertTrue("Se enviaron 2 SMS de 2" in textosDialogo())
        assertEquals("sms", servidor.reportes.single().getString("wa_o_sms"))
    }

    @Test fun unaCategoriaSmsSinTextoNoSeEnvia() {
        servidor.fijarMembresia(2, 0, "Platinum")
        val envio = abrirEnvioMasivo()
        shadowOf(envio.application as Application).grantPermissions(Manifest.permission.SEND_SMS)
        envio.findViewById<View>(R.id.numerosSMS).performClick()
        enviarYConfirmar(envio, "SMS sin texto")
        // The template has no variant with text, so a toast is shown instead of a run, and 8 s
        // later no SMS has been sent.
        assertTrue(ShadowToast.showedToast("La plantilla SMS no tiene variantes con contenido."))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(null, shadowOf(SmsManager.getDefault()).lastSentTextMessageParams)
    }

    @Test fun elIconoDeReporteAbreElReporteEnElNavegador() {
        val envio = abrirEnvioMasivo()
        fila(envio, "Clientes frecuentes").findViewById<View>(R.id.ivReporte).performClick()
        val abierto = shadowOf(envio).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        // The report link carries the category id, 1 here, as f_cat.
        assertEquals("https://envios-app.example/reporte-envio/?f_cat=1", abierto.dataString)
    }

    @Test fun elMenuLlevaACambiarUsuarioYALaLista() {
        val envio = abrirEnvioMasivo()
        shadowOf(envio).clickMenuItem(R.id.action_lista_telefonos)
        assertEquals(ListaTelefonos::class.java.name, shadowOf(envio).nextStartedActivity.component!!.className)
        shadowOf(envio).clickMenuItem(R.id.action_cambiar_usuario)
        val intent = shadowOf(envio).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("forzar_login", false))
        assertTrue(envio.isFinishing)
    }

    @Test fun sendWhatsAppTemplateAvisaPorSuCallback() {
        val envio = abrirEnvioMasivo()
        val adaptador = envio.findViewById<RecyclerView>(R.id.rvCategorias).adapter as CategoriasAdapter
        val luis = TelefonoRecord("5215560000001", "promo_diciembre", "es_MX", "Luis", 101, 7, "109876543210",
            "20%", null, null, null, "si", "no", "no")
        // Calls the adapter's sender directly with a token and a phone id, bypassing the
        // confirmation and the timers; the result is seen only through the toast and the server's
        // record.
        adaptador.sendWhatsAppTemplate(envio, luis, "EAAtokenWaTienda", "109876543210")
        esperar { ShadowToast.showedToast("Enviado OK a 5215560000001") }
        assertEquals("5215560000001", servidor.plantillasAceptadas.single().getString("to"))
    }
}
