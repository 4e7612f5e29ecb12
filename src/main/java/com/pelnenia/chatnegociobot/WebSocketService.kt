package com.pelnenia.chatnegociobot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.concurrent.TimeUnit

import kotlin.collections.ArrayDeque

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONException
import org.json.JSONObject

class WebSocketService : Service() {
    private lateinit var client: OkHttpClient
    private var webSocket: WebSocket? = null
    private var isConnected = false
    private var scannedQr: String? = null
    private val restartBroadcastReceiver = RestartBroadcastReceiver()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper once a minute for the life of the service. It reconnects only when
     * no socket exists or the listener has not reported an open connection, and it always
     * reschedules itself.
     */
    private val connectionCheckRunnable = object : Runnable {
        override fun run() {
            if (webSocket == null || !isConnected) {
                Log.d("WebSocketService", "WebSocket not connected, reconnecting...")
                connectWebSocket()
            }
            handler.postDelayed(this, TimeUnit.MINUTES.toMillis(1))
        }
    }

    /**
     * In-memory window of recently seen id_wa values, capped at 500 and evicted oldest first. It
     * suppresses repeats within this process; the persisted list in SharedPreferences also covers
     * restarts.
     */
    private val recentIdWaList = ArrayDeque<String>()
    companion object {
        const val CHANNEL_ID = "websocket_notifications"
        const val ACTION_RESTART_SERVICE = "RestartWebSocketService"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("WebSocketService", "Service created")
        createNotificationChannel()
        val notification = createForegroundNotification()
        try {
            // Id 1 is shared with the message notifications posted by showNotification, so each
            // new message replaces this notification.
            startForeground(1, notification)
        } catch (e: Exception) {
            Log.e("WebSocketService", "Error starting foreground service", e)
        }

        // Get QR code from SharedPreferences
        val prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        scannedQr = prefs.getString("scanned_qr", null)
        // Without a stored QR there is nothing to send as the 'name' on open, so the service stops
        // before creating the client or the socket.
        if (scannedQr.isNullOrEmpty()) {
            // If no QR code is found, disable notifications and stop the service
            Log.d("WebSocketService", "No QR code found in SharedPreferences, disabling notifications")
            stopSelf()
            return
        }

        // OkHttp client setup
        client = OkHttpClient.Builder()
            .pingInterval(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)  // Enable automatic retries on failure
            .build()

        connectWebSocket() // Initial connection

        // Use the 'filter' variable to register the receiver
        val filter = IntentFilter(ACTION_RESTART_SERVICE)
        try {
            registerReceiver(restartBroadcastReceiver, filter)
        } catch (e: Exception) {
            Log.e("WebSocketService", "Error registering broadcast receiver", e)
        }

        // Start the periodic connection check
        handler.post(connectionCheckRunnable)
    }

    private fun connectWebSocket() {
        val request = Request.Builder().url("wss://chat-server.example/ws/").build()
        // Only the very first call sees a null socket. Reconnects reuse the existing foreground
        // notification instead of posting it again.
        val showNotification = webSocket == null // Show notification at the first connection
        // Every call opens a new socket with a fresh listener, and that listener re-sends the QR
        // on open. A previous socket, even one still in its handshake, is cancelled first.
        webSocket?.cancel()
        webSocket = client.newWebSocket(request, MensajesWebSocketListener(this, scannedQr ?: ""))
        // Update foreground notification
        if (showNotification) {
            startForeground(1, createForegroundNotification(true))
        }
    }

    /**
     * With false this returns null, so callers of startForeground must pass true. The default is
     * true.
     */
    private fun createForegroundNotification(showNotification: Boolean = true): Notification? {
        if (!showNotification) {
            return null
        }

        // Intent to open MainActivity when the notification is tapped
        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("PelneNia")
            .setContentText("Conectado")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions the CHANNEL_ID passed to
        // the builders is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Mensajes de PelneNia"
            val descriptionText = "Notificaciones de PelneNia"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private inner class MensajesWebSocketListener(
        private val service: WebSocketService,
        private val scannedQr: String
    ) :
        WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            Log.d("WebSocket", "Connected")
            // Send the QR code as the 'name' when the WebSocket connection is established
            webSocket.send(JSONObject().put("type", "name").put("data", scannedQr).toString())

            // Set connection state to true when connected
            service.isConnected = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d("WebSocket", "Receiving : $text")

            val jsonObject = JSONObject(text)

            // Campos del JSON con valores por defecto
            val telefonoWa = jsonObject.optString("telefono_wa", "")
            val nombre_wa = jsonObject.optString("nombre_wa", "")
            val mensaje = jsonObject.optString("mensaje_enviado", "")
            val mensaje_recibido = jsonObject.optString("mensaje_recibido", "")
            val tipo_red = jsonObject.optString("tipo_red", "")
            // The fallback is in seconds, matching timestamp_wa; for example, 1700000000123 ms
            // becomes 1700000000.
            val timestamp = jsonObject.optLong("timestamp_wa", System.currentTimeMillis() / 1000)

            // If parsing fails, idWa is "". The first such message is shown and the "" is
            // recorded, so later messages without an id are dropped as repeats.
            val (title, _, idWa) = extractTitleMessageAndIdFromJson(text)

            // Recuperar la lista de las últimas IDs desde SharedPreferences ----
            val sharedPref = service.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
            val lastIdWaList = sharedPref.getStringSet("last_id_wa_list", mutableSetOf())?.toMutableSet() ?: mutableSetOf()

            // Actualizar la cola de los últimos 500 idWa
            synchronized(recentIdWaList) {
                // Si el idWa ya se recibió hace poco, no mostrar la notificación
                if (recentIdWaList.contains(idWa)) {
                    return
                }
                // Capacity check happens before insertion, so the queue never holds more than 500
                // entries.
                if (recentIdWaList.size >= 500) {
                    recentIdWaList.removeFirst()  // Eliminar el más antiguo si excede 500
                }
                recentIdWaList.addLast(idWa)  // Añadir el nuevo idWa
            }

            // Verificar si el idWa ya está en lastIdWaList; si ya existe, no mostrar la notificación
            if (!lastIdWaList.contains(idWa)) {
                // Mostrar la notificación; si 'mensaje' está vacío se usa 'mensaje_recibido'
                val message = if (mensaje.isBlank()) {
                    mensaje_recibido
                } else {
                    mensaje
                }
                service.showNotification(service, title, message, telefonoWa, tipo_red, idWa)

                // Enviar un broadcast con los datos del mensaje
                val broadcastIntent = Intent("com.pelnenia.NEW_MESSAGE").apply {
                    putExtra("telefono_wa", telefonoWa)
                    putExtra("nombre_wa", nombre_wa)
                    putExtra("mensaje", mensaje)
                    putExtra("mensaje_recibido", mensaje_recibido)
                    putExtra("timestamp", timestamp)
                    putExtra("tipo_red", tipo_red)
                    putExtra("idWa", idWa)
                }
                LocalBroadcastManager.getInstance(service).sendBroadcast(broadcastIntent)

                // Actualizar la lista de IDs en SharedPreferences
                if (lastIdWaList.size >= 30) {
                    lastIdWaList.iterator().apply {
                        next()  // Saltar el primero
                        remove()  // Eliminar el primer ID de la lista
                    }
                }
                lastIdWaList.add(idWa)  // Añadir el nuevo idWa

                // Guardar la lista actualizada de IDs en SharedPreferences
                sharedPref.edit().putStringSet("last_id_wa_list", lastIdWaList).apply()

                // Guardar el nuevo telefono_wa en SharedPreferences
                sharedPref.edit().putString("telefono_wa", telefonoWa).apply()
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            Log.d("WebSocket", "Receiving bytes : " + bytes.hex())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Code 1000 (normal closure) answers the server's close so OkHttp can finish the
            // closing handshake.
            webSocket.close(1000, null)
            Log.d("WebSocket", "Closing : $code / $reason")
            // Set connection state to false when disconnected
            service.isConnected = false
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.d("WebSocket", "Error : " + t.message)
            // Set connection state to false when connection fails
            service.isConnected = false

            // Send a broadcast to restart the service when a connection error occurs
            val broadcastIntent = Intent(ACTION_RESTART_SERVICE)
            // The restart receiver calls startForegroundService. If the service is still running,
            // this only re-delivers onStartCommand rather than creating a new instance.
            service.sendBroadcast(broadcastIntent)
        }

        private fun extractTelefonoFromJson(json: String): String {
            return try {
                val jsonObject = JSONObject(json)
                jsonObject.getString("telefono_wa")
            } catch (e: JSONException) {
                Log.e("WebSocket", "Failed to parse JSON for telefono_wa: ${e.message}")
                ""
            }
        }

        private fun extractTitleMessageAndIdFromJson(json: String): Triple<String, String, String> {
            return try {
                val jsonObject = JSONObject(json)

                // Usa optString para que si 'nombre_wa' no existe o es nulo, devuelva string vacío
                val telefono_wa = jsonObject.optString("telefono_wa", "").ifEmpty { "Desconocido" }
                val nombre_wa = jsonObject.optString("nombre_wa", "")

                // Si nombre_wa existe, la uso; si no, uso el teléfono como título
                val title = nombre_wa.takeIf { it.isNotEmpty() } ?: telefono_wa

                val message = jsonObject.optString("mensaje_enviado", "")
                // getString throws when id_wa is absent, which sends the whole message to the
                // error Triple.
                val idWa = jsonObject.getString("id_wa")
                Triple(title, message, idWa)
            } catch (e: JSONException) {
                Log.e("WebSocket", "Failed to parse JSON: ${e.message}")
                Triple("Error", "Error al procesar el mensaje", "")
            }
        }
    }

    fun showNotification(context: Context, title: String, message: String, telefonoWa: String, tipoRed: String, idWa: String) {
        // Crear un intent para abrir la app cuando el usuario toque la notificación
        val intent = Intent(context, MensajesClienteActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK opens MensajesClienteActivity as the only activity in a
            // fresh task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Añadir datos extra al intent para usar en MensajesClienteActivity
            putExtra("telefono_wa", telefonoWa)
            putExtra("tipo_red", tipoRed)
            putExtra("idWa", idWa)
            putExtra("desde_notificacion", true)
        }

        // The millisecond clock truncated to Int gives each notification its own request code.
        // PendingIntents that differ only in extras would otherwise be merged into one and carry
        // stale extras.
        val requestCode = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // org.json returns the text "null" for JSON null values, so titles equal to that text in
        // any case are left unset.
        if (title.isNotBlank() && title.lowercase() != "null") {
            builder.setContentTitle(title)
        }

        with(NotificationManagerCompat.from(context)) {
            // A fixed id means only the latest message is ever visible; each notify replaces the
            // previous one.
            notify(1, builder.build())
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("WebSocketService", "Service destroyed")
        // Stopped in onCreate for lack of a QR: there is no client, socket or receiver to release
        if (!::client.isInitialized) return
        webSocket?.close(1000, "Service destroyed")
        // This stops OkHttp's dispatcher threads so the destroyed service leaves no socket work
        // running.
        client.dispatcher.executorService.shutdown()

        // Send a broadcast to restart the service when destroyed
        val broadcastIntent = Intent(ACTION_RESTART_SERVICE)
        // The restart broadcast is sent before unregistering, but sendBroadcast is asynchronous,
        // so delivery to this receiver is not guaranteed.
        sendBroadcast(broadcastIntent)

        // Use the 'restartBroadcastReceiver' to unregister
        unregisterReceiver(restartBroadcastReceiver)

        // Stop periodic reconnection checks
        handler.removeCallbacks(connectionCheckRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // re-reads the QR and reconnects.
        return START_STICKY  // Use START_STICKY to ensure the service restarts if killed
    }

    // BroadcastReceiver to handle the restart
    class RestartBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("RestartBroadcastReceiver", "Restarting WebSocketService")
            val serviceIntent = Intent(context, WebSocketService::class.java)
            ContextCompat.startForegroundService(context, serviceIntent)
        }
    }
}
