/*
 * Shows the user's conversations as kanban columns fetched from the server; a tap opens one, and a
 * long press moves it to another column. onCreate reads the stored username and password and
 * builds the api, and onResume then rereads id_token and reloads, so the lateinit fields are set
 * before any request. Every load and every move goes through cargarKanban, which rebuilds all the
 * column views from scratch. Network failures end in a Toast or a log line instead of an
 * exception.
 */
package com.pelnenia.chatnegociobot

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Lista de conversaciones en columnas kanban. Tocar una la abre; mantenerla pulsada la mueve a
 * otra columna. Se vuelve a cargar cada vez que la pantalla vuelve al frente.
 */
class ListaTelefonos : AppCompatActivity() {

    /**
     * Created in onCreate; every server call below goes through it.
     */
    private lateinit var api: ConversacionesApi
    private lateinit var kanbanContainer: LinearLayout
    private lateinit var username: String
    private lateinit var password: String
    private lateinit var idToken: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lista_telefonos)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        kanbanContainer = findViewById(R.id.kanbanContainer)

        // Runs before onResume, which reads id_token afresh on each load.
        Utilidades.renovarIdTokenSiEsNecesario(this)
        val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
        username = prefs.getString("username", "") ?: ""
        password = prefs.getString("password", "") ?: ""
        Utilidades.verificarCredenciales(this)

        val retrofit = Retrofit.Builder()
            .baseUrl("https://app-mensajeria.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().build())
            .build()
        api = retrofit.create(ConversacionesApi::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Se lee en cada carga: renovarIdTokenSiEsNecesario pudo cambiarlo
        idToken = getSharedPreferences("login_prefs", MODE_PRIVATE).getString("id_token", "") ?: ""
        // The load runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // mid-request.
        lifecycleScope.launch { cargarKanban() }
    }

    /**
     * Guarda el estado de la membresía y pinta cada columna con sus conversaciones; las que no
     * se han visto llevan una marca.
     */
    private suspend fun cargarKanban() {
        try {
            // Membership is fetched first and saved as membership_id and dias_falta; if this call
            // throws, the columns are not redrawn and the old views stay on screen.
            val membresia = api.getMembershipStatus(username, password, idToken)
            getSharedPreferences("login_prefs", MODE_PRIVATE).edit()
                .putInt("membership_id", membresia.membership_id)
                .putInt("dias_falta", membresia.dias_falta)
                .apply()

            // A null body becomes an empty list, so a failed columns request leaves the container
            // empty instead of throwing.
            val columnas = api.getKanColumnas(username, password, idToken).body().orEmpty()
            // Turned into a set so each unseen check below is a hash lookup.
            val noVistos = api.getNumerosNoVistos(username, password, idToken).body().orEmpty().toSet()
            val clientes = api.getConversaciones(username, password, idToken)

            kanbanContainer.removeAllViews()
            for (columna in columnas) {
                // The column's phones arrive as one comma-separated string; for example "a, b"
                // becomes ["a", "b"] after trimming, and an empty string becomes [""].
                val telefonos = columna.telefonos.split(',').map { it.trim() }
                val vistaColumna = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(16, 16, 16, 16)
                    // Each column takes 60% of the screen width, for example 648 px on a 1080 px
                    // screen, and the container's full height.
                    layoutParams = LinearLayout.LayoutParams(
                        (resources.displayMetrics.widthPixels * 0.6f).toInt(),
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                }
                vistaColumna.addView(TextView(this).apply {
                    text = columna.nombre
                    setTypeface(typeface, Typeface.BOLD)
                })
                // A conversation appears in every column whose list contains its telefono_wa, and
                // in no column if none does.
                for (cliente in clientes.filter { it.telefono_wa in telefonos }) {
                    val noVisto = cliente.telefono_wa in noVistos
                    vistaColumna.addView(TextView(this).apply {
                        // Unseen rows get a bullet prefix and bold text; the second line shows the
                        // last date.
                        text = (if (noVisto) "● " else "") + cliente.telefono_mostrar + "\n" + cliente.ultima_fecha
                        if (noVisto) setTypeface(typeface, Typeface.BOLD)
                        setPadding(8, 16, 8, 16)
                        // The board is not redrawn after opening; the unseen mark clears on the
                        // next onResume, when this screen comes back.
                        setOnClickListener { lifecycleScope.launch { abrirConversacion(cliente) } }
                        // Returning true consumes the long press so it does not also trigger the
                        // click.
                        setOnLongClickListener { elegirColumna(cliente, columna, columnas); true }
                    })
                }
                kanbanContainer.addView(vistaColumna)
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error al cargar: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Marca la conversación como vista y la abre.
     */
    private suspend fun abrirConversacion(cliente: Cliente) {
        // A failed mark is only logged; the conversation opens anyway.
        try {
            api.marcarVisto(username, password, cliente.telefono_wa, idToken)
        } catch (e: Exception) {
            Log.e("API", "Error al marcar como visto: ${e.message}")
        }
        startActivity(
            Intent(this, MensajesClienteActivity::class.java)
                .putExtra("telefono_wa", cliente.telefono_wa)
                .putExtra("tipo_red", cliente.tipo_red)
        )
    }

    /**
     * Ofrece las otras columnas y mueve la conversación a la elegida.
     */
    private fun elegirColumna(cliente: Cliente, origen: KanColumna, columnas: List<KanColumna>) {
        // The current column is left out, so item i of the dialog maps to destinos[i].
        val destinos = columnas.filter { it.id != origen.id }
        AlertDialog.Builder(this)
            .setTitle("Mover a columna")
            .setItems(destinos.map { it.nombre }.toTypedArray()) { _, i ->
                lifecycleScope.launch {
                    try {
                        val resp = api.moverTelefono(username, password, idToken, cliente.telefono_wa, origen.id, destinos[i].id)
                        if (!resp.isSuccessful) {
                            Toast.makeText(this@ListaTelefonos, "Error al mover: ${resp.code()}", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@ListaTelefonos, "Error de red: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    // Runs after success, after an error code and after a network exception alike,
                    // so the board shows the server's state after each attempt.
                    cargarKanban()
                }
            }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_lista_telefonos, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_envio_masivo -> {
                startActivity(Intent(this, EnvioMasivo::class.java))
                true
            }
            R.id.action_cambiar_usuario -> {
                // forzar_login makes MainActivity show the form instead of jumping straight back
                // here with the saved credentials; finish removes this screen from the back stack.
                startActivity(Intent(this, MainActivity::class.java).putExtra("forzar_login", true))
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
