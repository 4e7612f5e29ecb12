/*
 * Servidor simulado (stand-in): ocupa el lugar de los servidores que la app llama y que aquí no
 * existen: la API REST de WordPress del negocio (wp-json/pelnenia/v1/... y
 * wp-json/app/v1/mensajes_enviados en chatservice.example, servicio.example,
 * app-mensajeria.example y servidor.example), la WhatsApp Cloud API de Meta
 * (graph.facebook.com/v17.0/{telefonoid_wa}/messages) y el servidor de avisos
 * (wss://chat-server.example/ws/).
 *
 * Es el extremo de un proxy, como el de un teléfono: responde CONNECT, termina TLS con un
 * certificado de su propia CA para cada uno de esos nombres y atiende según Host y ruta. Trabaja
 * sobre su propio estado, cargado de stubs/datos-semilla.json; nada está enlatado.
 */
package com.pelnenia.chatnegociobot.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class ServidorSimulado {

    companion object {
        val HOSTS_WP = setOf("chatservice.example", "servicio.example", "app-mensajeria.example", "servidor.example")
        const val TAMANO_PAGINA = 10

        /**
         * Uno por JVM: el cliente perezoso de RetrofitClient sobrevive a cada prueba y guarda la CA
         * que leyó. Al arrancar apunta el "dispositivo" (proxy y CA de confianza) hacia él.
         */
        val compartido: ServidorSimulado by lazy { ServidorSimulado().also { it.apuntarDispositivo() } }
    }

    private val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("CA del servidor simulado").build()
    private val certificado = HeldCertificate.Builder()
        .commonName("servidor simulado")
        .apply { (HOSTS_WP + "graph.facebook.com" + "chat-server.example").forEach { addSubjectAlternativeName(it) } }
        .signedBy(ca)
        .build()
    private val fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    // Estado (se recarga de la semilla con reiniciar())
    lateinit var usuarios: JSONArray
    lateinit var redes: JSONObject
    lateinit var membresia: JSONObject
    lateinit var columnas: JSONArray
    lateinit var conversaciones: JSONArray
    lateinit var mensajes: JSONArray
    lateinit var shortcodes: JSONArray
    lateinit var categorias: JSONArray
    val reportes = CopyOnWriteArrayList<JSONObject>()
    val plantillasAceptadas = CopyOnWriteArrayList<JSONObject>()
    val archivos = ConcurrentHashMap<String, ByteArray>()
    /** Sockets abiertos y el nombre (scanned_qr) con que se presentó cada uno. */
    val conectados = ConcurrentHashMap<WebSocket, String>()
    val nombresRecibidos = CopyOnWriteArrayList<String>()
    private var contador = 0

    private val servidor = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificado, ca.certificate).build().sslSocketFactory(), true)
        protocols = listOf(Protocol.HTTP_1_1)
        dispatcher = object : Dispatcher() {
            // Cada conexión empieza con CONNECT y luego pasa a TLS
            override fun peek() = MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.method == "CONNECT") MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }
                else try { atender(request) } catch (e: Exception) { respuesta(500, JSONObject().put("message", e.toString())) }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    init { reiniciar() }

    /** Vuelve al estado de la semilla. */
    @Synchronized
    fun reiniciar() {
        val semilla = JSONObject(File("stubs/datos-semilla.json").readText())
        usuarios = semilla.getJSONArray("usuarios")
        redes = semilla.getJSONObject("redes")
        membresia = semilla.getJSONObject("membresia")
        columnas = semilla.getJSONArray("columnas")
        conversaciones = semilla.getJSONArray("conversaciones")
        mensajes = semilla.getJSONArray("mensajes")
        shortcodes = semilla.getJSONArray("shortcodes")
        categorias = semilla.getJSONArray("categorias")
        reportes.clear(); plantillasAceptadas.clear(); archivos.clear(); nombresRecibidos.clear()
        cortarConexiones()
        contador = mensajes.length()
    }

    /**
     * Los ajustes del dispositivo: proxy hacia este servidor y su CA como de confianza (un
     * almacén PKCS12 escrito ahora, antes de que la app cree su primer cliente).
     */
    fun apuntarDispositivo() {
        val almacen = File("target/servidor-simulado/ca.p12").absoluteFile
        almacen.parentFile.mkdirs()
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        ks.setCertificateEntry("servidor-simulado", ca.certificate)
        almacen.outputStream().use { ks.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", almacen.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        for (esquema in listOf("https", "http")) {
            System.setProperty("$esquema.proxyHost", "127.0.0.1")
            System.setProperty("$esquema.proxyPort", servidor.port.toString())
        }
    }

    // ----------------------------------------------------------------- llamadas de las pruebas

    /** Fija la membresía del negocio (sin esta llamada responde: sin pagar). */
    @Synchronized
    fun fijarMembresia(membershipId: Int, diasFalta: Int, nivel: String) {
        membresia = JSONObject().put("membership_id", membershipId).put("dias_falta", diasFalta).put("nivel", nivel)
    }

    /**
     * Un cliente escribe: el mensaje se guarda, la conversación queda sin ver y el aviso se empuja
     * por el socket a quien se presentó con el scanned_qr del negocio. Devuelve el aviso.
     */
    @Synchronized
    fun entregarMensaje(telefonoWa: String, texto: String): JSONObject {
        val conv = conversacion(telefonoWa) ?: JSONObject()
            .put("telefono_wa", telefonoWa).put("telefono_mostrar", telefonoWa).put("phone_number_id", redes.getString("telefonoid_wa"))
            .put("tipo_red", "wa").put("fijado", "0").put("nombre", "").put("bot_activo", 0).put("tiempo_bot_activo", 0)
            .also { conversaciones.put(it); columnas.getJSONObject(0).getJSONArray("telefonos").put(telefonoWa) }
        conv.put("visto", false)
        val m = nuevoMensaje(telefonoWa).put("mensaje_recibido", texto).put("id_wa", "wamid.entrada${contador}")
        val aviso = JSONObject().put("telefono_wa", telefonoWa).put("nombre_wa", conv.optString("nombre"))
            .put("mensaje_enviado", "").put("mensaje_recibido", texto).put("tipo_red", conv.getString("tipo_red"))
            .put("timestamp_wa", segundos(m.getString("fecha_hora"))).put("id_wa", m.getString("id_wa"))
        empujar(aviso)
        return aviso
    }

    /** Empuja un aviso a los sockets del negocio (también sirve para repetir uno). */
    fun empujar(aviso: JSONObject) {
        conectados.filterValues { it == redes.getString("scanned_qr") }.keys.forEach { it.send(aviso.toString()) }
    }

    /** Cierra todas las conexiones de socket, como un servidor que se reinicia. */
    fun cortarConexiones() {
        conectados.keys.forEach { it.close(1001, "Servidor reiniciado") }
        conectados.clear()
    }

    fun conversacion(telefonoWa: String): JSONObject? = objetos(conversaciones).firstOrNull { it.getString("telefono_wa") == telefonoWa }

    fun mensajesDe(telefonoWa: String): List<JSONObject> = objetos(mensajes).filter { it.getString("telefono_wa") == telefonoWa }

    // ----------------------------------------------------------------- rutas

    @Synchronized
    private fun atender(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host")?.substringBefore(':')
        val ruta = request.path.orEmpty().substringBefore('?')
        return when {
            host == "chat-server.example" && ruta == "/ws/" -> MockResponse().withWebSocketUpgrade(oyenteSocket)
            // Only the path version v17.0 is routed here; a request to any other Graph API
            // version, such as /v18.0/{id}/messages, falls through to the generic 404 "Sin ruta"
            // answer. The real Graph API serves several versions side by side.
            host == "graph.facebook.com" && ruta.matches(Regex("/v17.0/[^/]+/messages")) -> cloudApi(request, ruta.split('/')[2])
            host == "app-mensajeria.example" && request.method == "GET" && ruta.startsWith("/files/") ->
                archivos[ruta.removePrefix("/files/")]?.let { MockResponse().setBody(okio.Buffer().write(it)) }
                    ?: respuesta(404, JSONObject().put("message", "No existe"))
            host in HOSTS_WP && ruta == "/wp-json/app/v1/mensajes_enviados" -> guardarReporte(JSONObject(request.body.readUtf8()))
            host in HOSTS_WP && ruta.startsWith("/wp-json/pelnenia/v1/") -> wordpress(request, ruta.removePrefix("/wp-json/pelnenia/v1/"))
            else -> respuesta(404, JSONObject().put("message", "Sin ruta para $host$ruta"))
        }
    }

    private fun wordpress(request: RecordedRequest, ruta: String): MockResponse {
        val esMultipart = request.getHeader("Content-Type").orEmpty().startsWith("multipart/")
        val archivo = mutableMapOf<String, Pair<String, ByteArray>>()
        val f = if (esMultipart) multipart(request, archivo) else formulario(request.body.readUtf8())
        when (ruta) {
            "login" -> return usuarioCon(f["username"], f["password"])?.let { respuesta(200, wpUser(it)) } ?: rechazo()
            "login_google" -> return usuarioDelToken(f["id_token"])?.let { respuesta(200, wpUser(it)) } ?: rechazo()
        }
        autenticado(f) ?: return rechazo()
        val telefono = f["telefono_wa"] ?: f["telefono"] ?: ""
        return when (ruta) {
            "empresa_redes" -> respuesta(200, redes)
            "membership-status" -> respuesta(200, membresia)
            "configuracion" -> respuesta(200, JSONObject().put("token_wa", redes.getString("token_wa")).put("telefonoid_wa", redes.getString("telefonoid_wa")))
            "kan_columnas" -> respuesta(200, JSONArray(objetos(columnas).map {
                JSONObject().put("id", it.getInt("id")).put("nombre", it.getString("nombre"))
                    .put("telefonos", textos(it.getJSONArray("telefonos")).joinToString(","))
            }))
            "numeros_no_vistos" -> respuesta(200, JSONArray(objetos(conversaciones).filter { !it.getBoolean("visto") }.map { it.getString("telefono_wa") }))
            "conversaciones" -> respuesta(200, JSONArray(objetos(conversaciones).map { c ->
                JSONObject().apply { listOf("telefono_mostrar", "telefono_wa", "phone_number_id", "tipo_red", "fijado").forEach { put(it, c.getString(it)) } }
                    .put("ultima_fecha", mensajesDe(c.getString("telefono_wa")).maxOfOrNull { it.getString("fecha_hora") } ?: "")
            }.sortedByDescending { it.getString("ultima_fecha") }))
            "marcar_visto" -> { conversacion(telefono)?.put("visto", true); respuesta(200, JSONObject().put("success", true)) }
            "mover_telefono" -> moverTelefono(telefono, f["source_column_id"]?.toInt(), f["target_column_id"]?.toInt())
            "shortcodes" -> respuesta(200, shortcodes)
            "nombre_cliente" -> respuesta(200, JSONObject().put("nombre", conversacion(telefono)?.optString("nombre").orEmpty()))
            "actualizar_nombre" -> { conversacion(telefono)?.put("nombre", f["nombre_usuario"]); respuesta(200, JSONObject().put("success", true)) }
            "estado_bot" -> conversacion(telefono)?.let {
                respuesta(200, JSONObject().put("bot_activo", it.getInt("bot_activo")).put("tiempo_bot_activo", it.getInt("tiempo_bot_activo")))
            } ?: respuesta(404, JSONObject().put("message", "Conversación no encontrada"))
            "actualizar_estado_bot" -> {
                conversacion(telefono)?.put("bot_activo", f["bot_activo"]!!.toInt())?.put("tiempo_bot_activo", f["tiempo_bot_activo"]!!.toInt())
                respuesta(200, JSONObject().put("success", true))
            }
            "mensajes" -> {
                val desde = f["offset_id"]?.toIntOrNull() ?: 0
                respuesta(200, JSONArray(mensajesDe(telefono).filter { desde == 0 || it.getInt("id") < desde }
                    .sortedByDescending { it.getInt("id") }.take(TAMANO_PAGINA)
                    .map { JSONObject(it.toString()).put("timestamp_wa", segundos(it.getString("fecha_hora"))) }))
            }
            "marcar_visto_por_id" -> {
                val m = objetos(mensajes).firstOrNull { it.optString("id_wa") == f["idWa"] }
                m?.put("visto", f["visto"]?.toInt() == 1)
                respuesta(if (m != null) 200 else 404, JSONObject().put("success", m != null))
            }
            "send_message" -> enviarMensaje(f)
            "upload_file" -> archivo["file"]?.let { (nombre, bytes) ->
                val guardado = "${++contador}-$nombre"
                archivos[guardado] = bytes
                respuesta(200, JSONObject().put("success", true).put("filePath", "https://app-mensajeria.example/files/$guardado")
                    .put("videoCompatible", nombre.endsWith(".mp4")).put("message", JSONObject.NULL))
            } ?: respuesta(400, JSONObject().put("success", false).put("message", "Falta el archivo"))
            "delete_file" -> {
                val borrado = archivos.remove(f["file_path"].orEmpty().removePrefix("/files/")) != null
                respuesta(200, JSONObject().put("success", borrado).put("message", if (borrado) "Archivo borrado" else "El archivo no existe"))
            }
            "categorias" -> respuesta(200, JSONArray(objetos(categorias).map { JSONObject(it.toString()).apply { remove("telefonos") } }))
            "categorias/users" -> respuesta(200, categoria(f["cat_id"])?.getJSONArray("telefonos") ?: JSONArray())
            "categorias/users_enviados" -> respuesta(200, JSONArray(reportes.filter { it.optInt("id_categoria") == f["cat_id"]?.toInt() }
                .flatMap { objetos(it.getJSONArray("messages")) }.filter { it.optString("estado") == "Enviado" }
                .map { JSONObject().put("telefono_envia", it.getString("telefono_envia")) }))
            else -> respuesta(404, JSONObject().put("message", "Ruta desconocida: $ruta"))
        }
    }

    /** Guarda el mensaje saliente si el token de su red es el del negocio (como lo haría Meta). */
    private fun enviarMensaje(f: Map<String, String>): MockResponse {
        val conv = conversacion(f["telefonoCliente"].orEmpty())
            ?: return respuesta(200, resultadoEnvio(404, "error", "", "Conversación no encontrada"))
        val tokenValido = when (conv.getString("tipo_red")) {
            "wa" -> f["tokenWa"] == redes.getString("token_wa") && f["telefonoIDWa"] == redes.getString("telefonoid_wa")
            "fb" -> f["tokenFb"] == redes.getString("token_fb") && f["fb_page_id"] == redes.getString("fb_page_id")
            else -> f["tokenIg"] == redes.getString("token_ig") && f["ig_page_id"] == redes.getString("ig_page_id")
        }
        if (!tokenValido) return respuesta(200, resultadoEnvio(401, "error", "", "Token de acceso inválido para ${conv.getString("tipo_red")}"))
        f["nombreCliente"]?.takeIf { it.isNotBlank() }?.let { conv.put("nombre", it) }
        val m = nuevoMensaje(conv.getString("telefono_wa")).put("mensaje_enviado", f["enviado"]).put("status", "sent")
            .put("id_wa", "wamid.salida$contador").put("tipo", f["type"])
            .put("id_contexto_wa", f["id_contexto_wa"].orEmpty()).put("texto_contextual", f["textoContextual"].orEmpty())
        return respuesta(200, resultadoEnvio(200, "success", m.getString("id_wa"), "Mensaje enviado"))
    }

    private fun moverTelefono(telefono: String, origen: Int?, destino: Int?): MockResponse {
        val desde = objetos(columnas).firstOrNull { it.getInt("id") == origen }
        val hacia = objetos(columnas).firstOrNull { it.getInt("id") == destino }
        val lista = desde?.getJSONArray("telefonos")
        val i = lista?.let { textos(it).indexOf(telefono) } ?: -1
        if (hacia == null || i < 0) return respuesta(400, JSONObject().put("status", "error").put("message", "Movimiento inválido"))
        lista!!.remove(i)
        hacia.getJSONArray("telefonos").put(telefono)
        return respuesta(200, JSONObject().put("status", "ok").put("message", "Teléfono movido"))
    }

    private fun cloudApi(request: RecordedRequest, telefonoId: String): MockResponse {
        val cuerpo = JSONObject(request.body.readUtf8())
        if (request.getHeader("Authorization") != "Bearer ${redes.getString("token_wa")}" || telefonoId != redes.getString("telefonoid_wa")) {
            return respuesta(401, JSONObject().put("error", JSONObject().put("message", "Invalid OAuth access token.")
                .put("type", "OAuthException").put("code", 190)))
        }
        // The stub records any JSON body and answers success once the bearer token and phone
        // number id match the seed. It never checks the message type, the template name or
        // language, or whether the recipient can receive messages. The WhatsApp Cloud API rejects,
        // for example, an unknown template name with an error instead of returning a message id.
        plantillasAceptadas.add(cuerpo)
        // If "to" is missing, getString throws a JSONException. The dispatcher turns that into a
        // 500 whose message is the exception text. The WhatsApp Cloud API answers a request with a
        // missing recipient with a 400 error object.
        val para = cuerpo.getString("to")
        return respuesta(200, JSONObject().put("messaging_product", "whatsapp")
            .put("contacts", JSONArray().put(JSONObject().put("input", para).put("wa_id", para)))
            .put("messages", JSONArray().put(JSONObject().put("id", "wamid.plantilla${++contador}"))))
    }

    private fun guardarReporte(reporte: JSONObject): MockResponse {
        val f = listOf("username", "password", "id_token").associateWith { reporte.optString(it) }
        autenticado(f) ?: return rechazo()
        reportes.add(reporte)
        return respuesta(200, JSONObject().put("success", true))
    }

    private val oyenteSocket = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = JSONObject(text)
            if (o.optString("type") == "name") {
                conectados[webSocket] = o.optString("data")
                nombresRecibidos.add(o.optString("data"))
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            conectados.remove(webSocket)
            webSocket.close(1000, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            conectados.remove(webSocket)
        }
    }

    // ----------------------------------------------------------------- ayudas

    /** Usuario por contraseña o, sin ella, por el correo de un id_token de Google vigente. */
    private fun autenticado(f: Map<String, String>): JSONObject? =
        if (!f["password"].isNullOrEmpty()) usuarioCon(f["username"], f["password"]) else usuarioDelToken(f["id_token"])

    private fun usuarioCon(username: String?, password: String?) =
        objetos(usuarios).firstOrNull { it.getString("username") == username && it.getString("password") == password }

    private fun usuarioDelToken(idToken: String?): JSONObject? {
        val partes = idToken.orEmpty().split('.')
        if (partes.size != 3) return null
        val carga = try { JSONObject(String(Base64.getUrlDecoder().decode(partes[1]))) } catch (e: Exception) { return null }
        if (carga.optLong("exp") <= System.currentTimeMillis() / 1000) return null
        return objetos(usuarios).firstOrNull { it.getString("email") == carga.optString("email") }
    }

    private fun wpUser(u: JSONObject) = JSONObject().apply {
        listOf("id", "name", "email", "roles", "telefono", "codigo").forEach { put(it, u.get(it)) }
    }

    private fun categoria(id: String?) = objetos(categorias).firstOrNull { it.getInt("id").toString() == id }

    private fun nuevoMensaje(telefonoWa: String): JSONObject {
        val m = JSONObject().put("id", ++contador).put("telefono_wa", telefonoWa).put("fecha_hora", fecha.format(Date()))
            .put("mensaje_recibido", JSONObject.NULL).put("mensaje_enviado", JSONObject.NULL).put("status", JSONObject.NULL)
            .put("id_contexto_wa", JSONObject.NULL).put("texto_contextual", JSONObject.NULL)
        mensajes.put(m)
        return m
    }

    private fun resultadoEnvio(codigo: Int, estado: String, id: String, texto: String) =
        JSONObject().put("status_code", codigo).put("status", estado).put("message_id", id).put("response", texto)

    private fun segundos(fechaHora: String) = fecha.parse(fechaHora)!!.time / 1000

    private fun formulario(cuerpo: String): Map<String, String> = cuerpo.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun multipart(request: RecordedRequest, archivo: MutableMap<String, Pair<String, ByteArray>>): Map<String, String> {
        val campos = mutableMapOf<String, String>()
        val frontera = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        MultipartReader(request.body, frontera).use { lector ->
            while (true) {
                val parte = lector.nextPart() ?: break
                val disposicion = parte.headers["Content-Disposition"].orEmpty()
                val nombre = Regex("name=\"([^\"]*)\"").find(disposicion)!!.groupValues[1]
                val nombreArchivo = Regex("filename=\"([^\"]*)\"").find(disposicion)?.groupValues?.get(1)
                if (nombreArchivo != null) archivo[nombre] = nombreArchivo to parte.body.readByteArray()
                else campos[nombre] = parte.body.readUtf8()
            }
        }
        return campos
    }

    private fun rechazo() = respuesta(403, JSONObject().put("code", "credenciales_invalidas").put("message", "Usuario o contraseña incorrectos"))

    private fun respuesta(codigo: Int, cuerpo: Any) =
        MockResponse().setResponseCode(codigo).setHeader("Content-Type", "application/json; charset=utf-8").setBody(cuerpo.toString())

    private fun objetos(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    private fun textos(a: JSONArray) = (0 until a.length()).map { a.getString(it) }
}
