package com.pelnenia.chatnegociobot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelnenia.chatnegociobot.stubs.ServidorSimulado
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Ayudas de las pruebas: el servidor simulado compartido y la forma de manejar las pantallas. */
val servidor: ServidorSimulado get() = ServidorSimulado.compartido

val contexto: Context get() = RuntimeEnvironment.getApplication()

fun prefs() = contexto.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)

/** La respuesta de OkHttp vuelve en otro hilo: se procesa el hilo principal hasta que [listo]. */
fun esperar(limiteMs: Long = 10_000, listo: () -> Boolean) {
    val fin = System.currentTimeMillis() + limiteMs
    while (true) {
        // Callbacks from the OkHttp thread are posted to the main looper; idle() runs them.
        shadowOf(getMainLooper()).idle()
        if (listo()) return
        // The last toast is included because error paths report through toasts.
        check(System.currentTimeMillis() < fin) { "no se llegó al estado esperado (último aviso: ${ShadowToast.getTextOfLatestToast()})" }
        // The sleep lets the background network thread make progress between checks.
        Thread.sleep(10)
    }
}

/** Todos los textos que muestra una vista y sus hijas. */
fun textos(vista: View): List<String> = when {
    // GONE and INVISIBLE views are skipped along with all their children.
    vista.visibility != View.VISIBLE -> emptyList()
    vista is TextView -> listOf(vista.text.toString())
    vista is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
    else -> emptyList()
}

fun textos(actividad: Activity) = textos(actividad.window.decorView)

/** La vista visible cuyo texto contiene [texto]. */
fun vistaCon(raiz: View, texto: String): TextView? = when {
    // isShown also requires every ancestor to be visible.
    raiz is TextView && raiz.text.toString().contains(texto) && raiz.isShown -> raiz
    raiz is ViewGroup -> (0 until raiz.childCount).firstNotNullOfOrNull { vistaCon(raiz.getChildAt(it), texto) }
    else -> null
}

/** Un id_token de Google (JWT) con el correo y la caducidad dados. */
fun idToken(email: String, exp: Long): String {
    // URL_SAFE, NO_PADDING and NO_WRAP produce base64url segments in the JWT form.
    fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    // The third segment is the literal text "firma"; the payload carries the email and exp.
    return b64("""{"alg":"RS256"}""") + "." + b64(JSONObject().put("email", email).put("exp", exp).toString()) + ".firma"
}

/** Abre la actividad que [actividad] pidió abrir. */
fun <T : Activity> siguiente(actividad: Activity, clase: Class<T>): ActivityController<T> {
    // nextStartedActivity consumes the intent, so a second call returns the next one or null.
    val intent: Intent = shadowOf(actividad).nextStartedActivity
    check(intent.component?.className == clase.name) { "se abrió ${intent.component} y no ${clase.name}" }
    return Robolectric.buildActivity(clase, intent).setup()
}

/** Inicia sesión desde el formulario, como un usuario, y devuelve la lista de conversaciones. */
fun iniciarSesion(): ActivityController<ListaTelefonos> {
    val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    login.findViewById<TextView>(R.id.editTextUsername).text = "tienda"
    login.findViewById<TextView>(R.id.editTextPassword).text = "clave-tienda"
    login.findViewById<View>(R.id.buttonLogin).performClick()
    // The login screen finishes once abrirListaTelefonos runs, which happens after a successful
    // login.
    esperar { login.isFinishing }
    val lista = siguiente(login, ListaTelefonos::class.java)
    // The "Nuevos" column appearing means the kanban has loaded from the simulated server.
    esperar { textos(lista.get()).any { it.contains("Nuevos") } }
    return lista
}
