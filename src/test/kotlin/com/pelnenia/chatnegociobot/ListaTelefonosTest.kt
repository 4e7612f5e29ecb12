/*
 * Robolectric tests for ListaTelefonos, which shows the fake server's conversations in three
 * kanban columns after login. Each test resets the shared `servidor`, logs in through
 * iniciarSesion, and then acts by clicks, the move dialog, menu items or a pause/resume. It then
 * reads the columns back through columna. A pause followed by a resume makes the screen load again
 * from the server, so tests that change server state use it to see the result.
 */
package com.pelnenia.chatnegociobot

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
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
class ListaTelefonosTest {

    /**
     * Resets the shared fake server before every test, so seeded conversations, passwords and
     * membership don't carry over from an earlier test.
     */
    @Before fun reiniciar() = servidor.reiniciar()

    /**
     * Returns the texts of column i of kanbanContainer: 0 is Nuevos, 1 En proceso and 2 Cerrados.
     * The first text of each column is its header, so an empty column yields only the header, as
     * Cerrados does here.
     */
    private fun columna(lista: ListaTelefonos, i: Int) =
        textos(lista.findViewById<LinearLayout>(R.id.kanbanContainer).getChildAt(i))

    /**
     * Unseen conversations carry a leading ● and non-WhatsApp ones show name and network in
     * parentheses. Within Nuevos, the entry with the later timestamp is listed first.
     */
    @Test fun muestraCadaConversacionEnSuColumnaYMarcaLasNoVistas() {
        val lista = iniciarSesion().get()
        assertEquals(listOf("Nuevos", "Carla (Facebook)\n2026-12-03 18:30:00", "● +52 55 1111 1111\n2026-12-01 10:12:00"), columna(lista, 0))
        assertEquals(listOf("En proceso", "+52 55 2222 2222\n2026-12-02 09:06:00"), columna(lista, 1))
        assertEquals(listOf("Cerrados"), columna(lista, 2))
    }

    @Test fun guardaElEstadoDeLaMembresia() {
        // Membership id 2 with 5 days left must be copied by login into preferences as
        // membership_id and dias_falta. The -1 defaults would expose a missing key.
        servidor.fijarMembresia(2, 5, "Platinum")
        iniciarSesion()
        assertEquals(2, prefs().getInt("membership_id", -1))
        assertEquals(5, prefs().getInt("dias_falta", -1))
    }

    @Test fun abrirUnaConversacionLaMarcaVistaYAlVolverPierdeLaMarca() {
        val controlador = iniciarSesion()
        val lista = controlador.get()
        vistaCon(lista.window.decorView, "1111 1111")!!.performClick()
        // The chat is started asynchronously, so the test polls before taking the intent.
        esperar { shadowOf(lista).peekNextStartedActivity() != null }
        val intent = shadowOf(lista).nextStartedActivity
        assertEquals(MensajesClienteActivity::class.java.name, intent.component!!.className)
        assertEquals("5215511111111", intent.getStringExtra("telefono_wa"))
        assertEquals("wa", intent.getStringExtra("tipo_red"))
        // Opening the row also marks the conversation seen on the server. After the reload it must
        // appear without the ●.
        assertTrue(servidor.conversacion("5215511111111")!!.getBoolean("visto"))

        controlador.pause().resume()
        esperar { "+52 55 1111 1111\n2026-12-01 10:12:00" in columna(lista, 0) }
    }

    @Test fun moverUnaConversacionAOtraColumna() {
        val lista = iniciarSesion().get()
        vistaCon(lista.window.decorView, "2222 2222")!!.performLongClick()
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        // The move dialog lists only the other columns, Nuevos then Cerrados, so position 1 moves
        // the conversation to Cerrados. That column then holds its header plus one row, which is
        // size 2.
        dialogo.listView.performItemClick(null, 1, 0) // Nuevos, [Cerrados]
        esperar { columna(lista, 2).size == 2 }
        assertEquals(listOf("En proceso"), columna(lista, 1))
        assertEquals("+52 55 2222 2222\n2026-12-02 09:06:00", columna(lista, 2)[1])
    }

    /**
     * Envío masivo opens EnvioMasivo. Cambiar usuario restarts MainActivity with forzar_login true
     * and finishes the list.
     */
    @Test fun elMenuLlevaAlEnvioMasivoYACambiarUsuario() {
        val lista = iniciarSesion().get()
        shadowOf(lista).clickMenuItem(R.id.action_envio_masivo)
        siguiente(lista, EnvioMasivo::class.java)
        shadowOf(lista).clickMenuItem(R.id.action_cambiar_usuario)
        val intent = shadowOf(lista).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("forzar_login", false))
        assertTrue(lista.isFinishing)
    }

    @Test fun unaCargaRechazadaDejaLaPantallaConUnAviso() {
        val controlador = iniciarSesion()
        val lista = controlador.get()
        // Changing the stored password on the server makes the next load fail with HTTP 403. The
        // screen must show that in a toast and still keep its column headers.
        servidor.usuarios.getJSONObject(0).put("password", "cambiada")
        controlador.pause().resume()
        esperar { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error al cargar: HTTP 403 Client Error", ShadowToast.getTextOfLatestToast())
        assertEquals("Nuevos", columna(lista, 0)[0])
    }
}
