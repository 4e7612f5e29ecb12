/*
 * Decides on start whether to skip to the conversation list or to show the login form, and handles
 * both sign-in paths. The login button and the Google result both end in iniciarSesion, which
 * tells the paths apart by whether idToken is empty, stores the session in login_prefs and calls
 * abrirListaTelefonos. That method schedules the notification job and finishes this activity, so
 * pressing back does not return to the login.
 */
package com.pelnenia.chatnegociobot

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.launch

/**
 * Pantalla de inicio de sesión (usuario y contraseña, o Google). Con credenciales guardadas pasa
 * directo a ListaTelefonos, salvo que se abra con forzar_login=true ("cambiar usuario").
 */
class MainActivity : AppCompatActivity() {

    /**
     * Registered in onCreate, before the activity starts, as the activity result API requires; it
     * is only set when the form is shown.
     */
    private lateinit var googleSignInLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
        val username = prefs.getString("username", "") ?: ""
        val password = prefs.getString("password", "") ?: ""
        val idToken = prefs.getString("id_token", "") ?: ""
        // A saved session needs a username and either a password or a Google id_token; for
        // example, a username with a blank password and a blank token shows the form.
        if (!intent.getBooleanExtra("forzar_login", false) && username.isNotBlank() &&
            (password.isNotBlank() || idToken.isNotBlank())
        ) {
            abrirListaTelefonos()
            return
        }

        setContentView(R.layout.activity_main)
        val editTextUsername = findViewById<EditText>(R.id.editTextUsername)
        val editTextPassword = findViewById<EditText>(R.id.editTextPassword)

        findViewById<Button>(R.id.buttonLogin).setOnClickListener {
            val usuario = editTextUsername.text.toString().trim()
            val clave = editTextPassword.text.toString()
            // An empty idToken selects the username and password login.
            lifecycleScope.launch { iniciarSesion(usuario, clave, "") }
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            try {
                val cuenta = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
                // A null account or token becomes an empty string, which iniciarSesion handles as
                // a password login with empty fields.
                lifecycleScope.launch { iniciarSesion("", "", cuenta?.idToken.orEmpty()) }
            } catch (e: ApiException) {
                Toast.makeText(this, "Error al iniciar sesión con Google (${e.statusCode})", Toast.LENGTH_LONG).show()
            }
        }
        findViewById<Button>(R.id.buttonGoogleSignIn).setOnClickListener {
            googleSignInLauncher.launch(GoogleSignIn.getClient(this, gso).signInIntent)
        }
    }

    /**
     * Inicia sesión con usuario y contraseña, o con el id_token de Google cuando se da; guarda las
     * credenciales y los datos de las redes de la empresa, y abre la lista de conversaciones.
     */
    private suspend fun iniciarSesion(usuario: String, clave: String, idToken: String) {
        try {
            val resp = if (idToken.isEmpty()) RetrofitClient.authApi.login(usuario, clave)
                       else RetrofitClient.authApi.loginGoogle(idToken)
            val user = resp.body()
            // A non-2xx response and an empty body both count as wrong credentials.
            if (!resp.isSuccessful || user == null) {
                Toast.makeText(this, "Usuario o contraseña incorrectos", Toast.LENGTH_LONG).show()
                return
            }
            // Con Google no hay contraseña: renovarIdTokenSiEsNecesario reconoce así la sesión
            val username = if (idToken.isEmpty()) usuario else user.email
            // On the Google path clave is empty, so the stored password is blank and the stored
            // id_token is what lets onCreate skip the form next time.
            val editor = getSharedPreferences("login_prefs", MODE_PRIVATE).edit()
                .putString("username", username)
                .putString("password", clave)
                .putString("id_token", idToken)
            // The company network values come back as name-value pairs in the same editor, so one
            // apply commits them with the credentials; if this call throws, nothing is saved.
            val redes = RetrofitClient.authApi.getQrIdsAuth(username, clave, idToken)
            redes.body()?.forEach { (nombre, valor) -> editor.putString(nombre, valor) }
            editor.apply()
            abrirListaTelefonos()
        } catch (e: Exception) {
            Toast.makeText(this, "Error de red: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Pone en marcha el servicio de notificaciones (WebSocketJobService) y abre la lista.
     */
    private fun abrirListaTelefonos() {
        val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        // The job id is fixed at 1, so scheduling again replaces the pending job instead of adding
        // another.
        jobScheduler.schedule(
            JobInfo.Builder(1, ComponentName(this, WebSocketJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        )
        startActivity(Intent(this, ListaTelefonos::class.java))
        finish()
    }
}
