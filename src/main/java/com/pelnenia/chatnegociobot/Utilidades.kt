/*
 * Checks and refreshes login credentials stored in the "login_prefs" shared preferences under the
 * keys "password", "username" and "id_token". One routine blocks the user with a dialog that
 * cannot be dismissed and reopens MainActivity when neither credential is stored. A second, for
 * Google-only sessions, silently signs in again to replace an expired ID token. It relies on a
 * third that reads the token's expiry claim.
 */
package com.pelnenia.chatnegociobot

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import org.json.JSONObject

class Utilidades {

    companion object {
        /**
         * A missing key reads as an empty string, so a fresh install with nothing saved also shows
         * the dialog.
         */
        fun verificarCredenciales(context: Context) {
            val prefs = context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
            val password = prefs.getString("password", "") ?: ""
            val idToken = prefs.getString("id_token", "") ?: ""

            if (password.isBlank() && idToken.isBlank()) {
                AlertDialog.Builder(context)
                    .setTitle("Error de autenticación")
                    .setMessage("No se encontró ninguna credencial válida (password o idToken). Debes iniciar sesión nuevamente.")
                    .setCancelable(false)
                    .setPositiveButton("Ir a login") { _, _ ->
                        val intent = Intent(context, MainActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK empties the existing back stack, so
                        // Back cannot return to the screen that failed. NEW_TASK also allows
                        // starting the activity from a context that is not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                    .show()
            }
        }

        fun renovarIdTokenSiEsNecesario(context: Context) {
            val prefs = context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
            val password = prefs.getString("password", "") ?: ""
            val username = prefs.getString("username", "") ?: ""
            val idToken = prefs.getString("id_token", "") ?: ""

            // Only Google sessions are renewed: a saved password means a password login, and a
            // blank username or token leaves nothing to renew.
            if (password.isNotBlank() || username.isBlank() || idToken.isBlank()) {
                return
            }

            if (esIdTokenValido(idToken)) return

            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

            val googleSignInClient = GoogleSignIn.getClient(context, gso)

            // The result arrives asynchronously, so the method returns before the token is
            // replaced. A failed or empty result leaves the old value stored.
            googleSignInClient.silentSignIn().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val newIdToken = task.result?.idToken
                    if (!newIdToken.isNullOrEmpty()) {
                        prefs.edit().putString("id_token", newIdToken).apply()
                    }
                }
            }
        }

        /**
         * Checks only the expiry claim and does not verify the signature. Example: exp 1000
         * against now 999 gives true. A missing exp becomes 0 and gives false, as do a token
         * without exactly three parts and any decoding or JSON error.
         */
        fun esIdTokenValido(idToken: String): Boolean {
            return try {
                val parts = idToken.split(".")
                if (parts.size != 3) return false
                val payload = String(android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP))
                val exp = JSONObject(payload).optLong("exp", 0L)
                // Converts milliseconds to seconds so the value matches exp.
                val now = System.currentTimeMillis() / 1000
                exp > now
            } catch (e: Exception) {
                false
            }
        }
    }
}
