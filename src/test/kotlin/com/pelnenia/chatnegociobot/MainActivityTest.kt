/*
 * Robolectric tests of the login screen MainActivity, covering user-and-password login, rejected
 * login, Google sign-in with a simulated account, and the forzar_login extra. A successful login
 * stores the password, QR name and network token in preferences, schedules WebSocketJobService and
 * moves on to ListaTelefonos. A rejected login keeps the form open and saves nothing. Google login
 * stores an id token and an empty password instead, and the list screen renews that token once it
 * has expired.
 */
package com.pelnenia.chatnegociobot

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.pelnenia.chatnegociobot.stubs.CuentaGoogleSimulada
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before fun reiniciar() = servidor.reiniciar()

    @Test fun loginConUsuarioYClaveGuardaCredencialesRedesYArrancaElServicio() {
        val lista = iniciarSesion().get()
        assertEquals("clave-tienda", prefs().getString("password", ""))
        assertEquals("qr-tienda-001", prefs().getString("scanned_qr", ""))
        assertEquals("EAAtokenWaTienda", prefs().getString("token_wa", ""))
        // Exactly one pending job must exist, and it must target WebSocketJobService. single()
        // fails both when nothing was scheduled and when the job was scheduled twice.
        val trabajos = (lista.getSystemService(Activity.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertEquals(WebSocketJobService::class.java.name, trabajos.single().service.className)
    }

    @Test fun loginRechazadoSeQuedaEnElFormulario() {
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.editTextUsername).text = "tienda"
        login.findViewById<TextView>(R.id.editTextPassword).text = "otra"
        login.findViewById<View>(R.id.buttonLogin).performClick()
        esperar { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        // An empty username shows that nothing was written to preferences on rejection.
        assertEquals("", prefs().getString("username", ""))
    }

    @Test fun loginConGoogleGuardaElIdTokenSinClave() {
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login.findViewById<View>(R.id.buttonGoogleSignIn).performClick()
        // The Google button starts an activity for result, and the test answers that request with
        // the simulated account's result.
        val pedido = shadowOf(login).nextStartedActivityForResult
        val resultado = CuentaGoogleSimulada.resultadoDeLaPantalla("tienda@negocio.example")
        shadowOf(login).receiveResult(pedido.intent, Activity.RESULT_OK, resultado)
        esperar { login.isFinishing }
        // The stored id_token must equal the token inside the sign-in result. The password must be
        // stored as an empty string, since the "x" default would reveal a missing key.
        assertEquals(GoogleSignIn.getSignedInAccountFromIntent(resultado).result.idToken, prefs().getString("id_token", ""))
        assertEquals("", prefs().getString("password", "x"))
        assertEquals("tienda@negocio.example", prefs().getString("username", ""))
        assertEquals("qr-tienda-001", prefs().getString("scanned_qr", ""))
        // Una hora después el token ya venció: la lista lo renueva y carga con él al volver a ella
        prefs().edit().putString("id_token", idToken("tienda@negocio.example", System.currentTimeMillis() / 1000 - 60)).commit()
        val lista = siguiente(login, ListaTelefonos::class.java)
        // Waits for the toast from the first load before reloading with pause/resume. After that
        // reload, the Nuevos header must appear.
        esperar { ShadowToast.getTextOfLatestToast() != null }
        lista.pause().resume()
        esperar { textos(lista.get()).any { it.contains("Nuevos") } }
    }

    @Test fun cambiarUsuarioMuestraElFormularioAunConCredencialesGuardadas() {
        iniciarSesion()
        // With saved credentials, MainActivity finishes at once and hands off to ListaTelefonos.
        val directa = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(directa.isFinishing)
        siguiente(directa, ListaTelefonos::class.java)

        // With forzar_login true, the same saved credentials are ignored, so the activity stays
        // open and shows the login button.
        val forzada = Robolectric.buildActivity(MainActivity::class.java,
            Intent(contexto, MainActivity::class.java).putExtra("forzar_login", true)).setup().get()
        assertFalse(forzada.isFinishing)
        assertTrue(forzada.findViewById<View>(R.id.buttonLogin).isShown)
    }
}
