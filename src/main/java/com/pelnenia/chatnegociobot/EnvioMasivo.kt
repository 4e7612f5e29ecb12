/*
 * Shows a bulk-sending screen where the user picks WhatsApp or SMS and sees the categories for
 * that channel. onCreate reads stored login values from shared preferences, builds a Retrofit
 * client, and in a coroutine fetches the configuration and then the categories. The channel toggle
 * and the finished load both call actualizarListaPorSeleccion. That method filters the cached
 * categories by the current flag and installs a new CategoriasAdapter, but does nothing until the
 * service exists and categories have loaded. The options menu leaves this screen for the login
 * screen or the phone list.
 */
package com.pelnenia.chatnegociobot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class EnvioMasivo : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var api: PelneNiaService
    /**
     * Set by the load coroutine; nothing in this class reads it afterwards.
     */
    private var config: EmpresaConfig? = null
    /**
     * Stays empty until the load succeeds, which keeps the list blank.
     */
    private var categorias: List<Categoria> = emptyList()
    /**
     * Shared by the toggle styling and the list filter; true means WhatsApp, the starting choice.
     */
    private var isWhatsSelected: Boolean = true
    private lateinit var username: String
    private lateinit var password: String
    private lateinit var id_token: String
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_envio_masivo)

        // Pads the root view by the system bar insets so content is not drawn under the bars once
        // edge-to-edge is enabled.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom)
            insets
        }

        Utilidades.renovarIdTokenSiEsNecesario(this)

        // Toolbar y RecyclerView
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.navigationIcon = null
        rv = findViewById(R.id.rvCategorias)
        rv.layoutManager = LinearLayoutManager(this)

        // --- Selector WhatsApp / SMS ---
        val numerosWA = findViewById<LinearLayout>(R.id.numerosWA)
        val numerosSMS = findViewById<LinearLayout>(R.id.numerosSMS)
        val ivWhatsApp = findViewById<ImageView>(R.id.ivWhatsApp)
        val ivSms = findViewById<ImageView>(R.id.ivSms)
        val tvWhatsApp = findViewById<TextView>(R.id.tvWhatsAppLabel)
        val tvSms = findViewById<TextView>(R.id.tvSmsLabel)

        // Styles the toggle before any click so it matches the default WhatsApp flag.
        actualizarSeleccion(numerosWA, numerosSMS, ivWhatsApp, tvWhatsApp, ivSms, tvSms)

        numerosWA.setOnClickListener {
            isWhatsSelected = true
            actualizarSeleccion(numerosWA, numerosSMS, ivWhatsApp, tvWhatsApp, ivSms, tvSms)
            actualizarListaPorSeleccion()
        }
        numerosSMS.setOnClickListener {
            // Requests SEND_SMS with code 1001 only when it is not granted. The switch to SMS
            // happens right away either way, without waiting for the user's answer.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.SEND_SMS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.SEND_SMS),
                    1001
                )
            }
            isWhatsSelected = false
            actualizarSeleccion(numerosWA, numerosSMS, ivWhatsApp, tvWhatsApp, ivSms, tvSms)
            actualizarListaPorSeleccion()
        }

        // Missing keys fall back to empty strings, so these lateinit fields are always set before
        // the coroutine and the adapter read them.
        val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
        username = prefs.getString("username", "") ?: ""
        password = prefs.getString("password", "") ?: ""
        id_token = prefs.getString("id_token", "") ?: ""

        Utilidades.verificarCredenciales(this)

        val retrofit = Retrofit.Builder()
            .baseUrl("https://servicio.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().build())
            .build()
        api = retrofit.create(PelneNiaService::class.java)

        lifecycleScope.launch {
            try {
                // Both calls run in sequence inside one try. If the configuration call throws,
                // categories are never fetched, the list stays empty, and only a Toast with the
                // exception message appears.
                config = api.getConfiguracion(username, password, id_token)
                categorias = api.getCategorias(username, password, id_token)
                actualizarListaPorSeleccion() // Pinta la lista según WA/SMS seleccionado
            } catch (e: Exception) {
                Toast.makeText(this@EnvioMasivo, "Error al cargar: ${e.message}", Toast.LENGTH_LONG)
                    .show()
            }
        }
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun actualizarSeleccion(
        numerosWA: LinearLayout, numerosSMS: LinearLayout,
        ivWhatsApp: ImageView, tvWhatsApp: TextView,
        ivSms: ImageView, tvSms: TextView
    ) {
        // The chosen option gets the selected background and white icon and text. The other gets
        // the unselected background, a colored icon tint and dark gray text.
        if (isWhatsSelected) {
            numerosWA.setBackgroundResource(R.drawable.bg_option_selected)
            numerosSMS.setBackgroundResource(R.drawable.bg_option_unselected)
            ivWhatsApp.setColorFilter(Color.WHITE)
            tvWhatsApp.setTextColor(Color.WHITE)
            ivSms.setColorFilter(Color.parseColor("#1976D2"))
            tvSms.setTextColor(Color.DKGRAY)
        } else {
            numerosWA.setBackgroundResource(R.drawable.bg_option_unselected)
            numerosSMS.setBackgroundResource(R.drawable.bg_option_selected)
            ivWhatsApp.setColorFilter(Color.parseColor("#388E3C"))
            tvWhatsApp.setTextColor(Color.DKGRAY)
            ivSms.setColorFilter(Color.WHITE)
            tvSms.setTextColor(Color.WHITE)
        }
    }

    private fun actualizarListaPorSeleccion() {
        // Returns early without touching the current adapter when the service is not yet built or
        // no categories are loaded.
        if (!::api.isInitialized) return
        if (categorias.isEmpty()) return
        val tipo = if (isWhatsSelected) "wa" else "sms"
        // Only the category side is lowercased, so "WA" lands under WhatsApp and "Sms" under SMS.
        // A null wa_o_sms never matches either channel.
        val filtradas = categorias.filter { it.wa_o_sms?.lowercase() == tipo }
        // Replaces the previous adapter on every call and hands it the service and the stored
        // credentials.
        rv.adapter = CategoriasAdapter(filtradas, api, username, password, id_token)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_envio_masivo, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_cambiar_usuario -> {
                // Sends forzar_login=true to MainActivity and finishes this screen, so Back does
                // not return here.
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("forzar_login", true)
                startActivity(intent)
                finish()
                true
            }
            R.id.action_lista_telefonos -> {
                // This screen is finished here as well, so ListaTelefonos takes its place in the
                // back stack.
                val intent = Intent(this, ListaTelefonos::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
