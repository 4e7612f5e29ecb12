/*
 * Cuenta de Google simulada (stand-in): ocupa el lugar de Google Play services, que responde el
 * inicio de sesión con Google en un teléfono y que estas máquinas no tienen. Es una sombra de
 * Robolectric de GoogleSignInClient, registrada en robolectric.properties para cada corrida y
 * prueba; solo sombrea silentSignIn(). Lo demás (GoogleSignInOptions, el Intent de la pantalla de
 * Google, GoogleSignIn.getSignedInAccountFromIntent) es el paquete real play-services-auth.
 *
 * Guarda la cuenta de Google del teléfono: la última que entró por la pantalla de Google. Cada
 * id token es un JWT con el correo de la cuenta y exp = ahora + 1 hora.
 */
package com.pelnenia.chatnegociobot.stubs

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoogleSignInClient::class)
class CuentaGoogleSimulada {

    /** La cuenta del teléfono con un id token nuevo; sin cuenta, pide iniciar sesión. */
    @Implementation
    fun silentSignIn(): Task<GoogleSignInAccount> =
        correo?.let { Tasks.forResult(cuenta(it)) }
            ?: Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))

    companion object {
        /** El correo de la cuenta de Google del teléfono; null mientras nadie entre con Google. */
        private var correo: String? = null

        /**
         * Lo que la pantalla de Google devuelve cuando [email] entra (la pantalla no corre aquí):
         * el Intent para el launcher de MainActivity. El teléfono recuerda esa cuenta.
         */
        @JvmStatic fun resultadoDeLaPantalla(email: String): Intent {
            correo = email
            return Intent().putExtra("googleSignInAccount", cuenta(email))
        }

        @Resetter @JvmStatic fun reiniciar() {
            correo = null
        }

        /** La cuenta en la forma JSON en que play-services-auth la guarda (GoogleSignInAccount.zab). */
        private fun cuenta(email: String): GoogleSignInAccount {
            val exp = System.currentTimeMillis() / 1000 + 3600
            return GoogleSignInAccount.zab(JSONObject().put("id", email).put("tokenId", idToken(email, exp))
                .put("email", email).put("expirationTime", exp).put("grantedScopes", JSONArray())
                .put("obfuscatedIdentifier", email).toString())!!
        }

        private fun idToken(email: String, exp: Long): String {
            fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
            // The token has alg none and an empty third part, so it carries no signature, unlike a
            // Google id token, which Google signs.
            return b64("""{"alg":"none"}""") + "." + b64(JSONObject().put("email", email).put("exp", exp).toString()) + "."
        }
    }
}
