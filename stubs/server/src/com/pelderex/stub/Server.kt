// Stand-in for the school's PHP API (the app's five host names), for running and testing the app on this machine:
// HTTPS on <stub.ip>:443 with the certificate build/android.sh makes; the app reaches it through the test JVM's hosts
// file and trust store. Its data is an in-memory H2 database made at start from stubs/server/sql/*.sql; every answer is
// computed from that data and the request. One handler per PHP path the app calls (the *Routes.kt files).
package com.pelderex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Statement
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess

typealias Handler = (Call) -> Unit

/** Every path the app calls, "api/…php"; a "host/path" key wins over the bare path. */
val routes: Map<String, Handler> by lazy {
    commonRoutes + siswaRoutes + ortuRoutes + guruRoutes + nilaiPelanggaranRoutes + ekskulRoutes + piketRoutes +
        bkRoutes + kepsekRoutes + laporanRoutes
}

object Stub {
    val home = File(System.getProperty("stub.home", "stubs/server"))
    val dir = File(System.getProperty("stub.dir", "target/stub"))
    val files = File(dir, "files")
    private val clock = System.getProperty("stub.clock", "").trim()
    lateinit var db: Connection

    /**
     * The server's clock: the real one, or the one a setting fixes: the file <stub.dir>/clock when present, else the
     * property stub.clock; either "yyyy-MM-ddTHH:mm", or "HH:mm" for that time on the real day.
     */
    fun now(): LocalDateTime {
        val set = File(dir, "clock").takeIf { it.isFile }?.readText()?.trim() ?: clock
        return when {
            set.isEmpty() -> LocalDateTime.now()
            set.contains('T') -> LocalDateTime.parse(set)
            else -> LocalDate.now().atTime(LocalTime.parse(set))
        }
    }
    fun today(): LocalDate = now().toLocalDate()
    fun time(): LocalTime = now().toLocalTime().withNano(0)

    fun openDatabase() {
        db = DriverManager.getConnection("jdbc:h2:mem:school;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1")
        // the seed dates its rows from @today: the fixed clock's day when stub.clock is set
        if (clock.isNotEmpty()) db.createStatement().use { it.execute("SET @today = DATE '${today()}'") }
        File(home, "sql").listFiles { f -> f.name.endsWith(".sql") }!!.sorted().forEach { f ->
            db.createStatement().use { it.execute("RUNSCRIPT FROM '${f.absolutePath}'") }
        }
    }
}

/** Rows as maps of lower-case column name to value. */
fun query(sql: String, vararg params: Any?): List<Map<String, Any?>> = synchronized(Stub.db) {
    Stub.db.prepareStatement(sql).use { st ->
        params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
        st.executeQuery().use { rs ->
            val md = rs.metaData
            val out = ArrayList<Map<String, Any?>>()
            while (rs.next()) out += (1..md.columnCount).associate { md.getColumnLabel(it).lowercase() to rs.getObject(it) }
            out
        }
    }
}

fun queryOne(sql: String, vararg params: Any?) = query(sql, *params).firstOrNull()

/** Runs an INSERT/UPDATE/DELETE; returns the generated key of an insert, else the count of rows changed. */
fun update(sql: String, vararg params: Any?): Long = synchronized(Stub.db) {
    Stub.db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { st ->
        params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
        val n = st.executeUpdate()
        if (sql.trimStart().startsWith("INSERT", true)) st.generatedKeys.use { if (it.next()) it.getLong(1) else n.toLong() } else n.toLong()
    }
}

/** Indonesian, for the dates and day names the screens show. */
val ID: Locale = Locale("id", "ID")
/** A TIME (or "HH:mm:ss" text) as HH:mm, "-" for none. */
fun jam(v: Any?) = v?.toString()?.take(5) ?: "-"
/** The active school year's row. */
fun tahunAktif() = queryOne("SELECT * FROM tahun_ajaran WHERE is_aktif = 1 ORDER BY tahun_id DESC LIMIT 1")!!

fun Map<String, Any?>.str(key: String): String = this[key]?.toString() ?: ""
fun Map<String, Any?>.int(key: String): Int = (this[key] as? Number)?.toInt() ?: this[key]?.toString()?.toIntOrNull() ?: 0

/** A row as JSON, with "" in place of SQL NULL (the app reads optString). */
fun Map<String, Any?>.toJson(): JSONObject = JSONObject().also { o ->
    forEach { (k, v) -> o.put(k, when (v) { null -> ""; is Number, is Boolean -> v; else -> v.toString() }) }
}
fun List<Map<String, Any?>>.toJson(): JSONArray = JSONArray().also { a -> forEach { a.put(it.toJson()) } }

class Upload(val name: String, val contentType: String, val bytes: ByteArray)

class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val host: String = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
    val path: String = ex.requestURI.rawPath.trimStart('/')
    val body: ByteArray = ex.requestBody.readBytes()
    val contentType: String = ex.requestHeaders.getFirst("Content-Type") ?: ""
    val params = LinkedHashMap<String, String>()
    val uploads = LinkedHashMap<String, Upload>()

    init {
        ex.requestURI.rawQuery?.let { parseForm(it) }
        when {
            contentType.startsWith("multipart/form-data") -> parseMultipart()
            contentType.startsWith("application/json") -> {}
            body.isNotEmpty() -> parseForm(String(body, Charsets.UTF_8))
        }
    }

    /** A form body as the app sent it: urlencoded, or (as some screens post it) raw "a=b&c=d" text. */
    private fun parseForm(s: String) = s.split('&').filter { it.isNotEmpty() }.forEach {
        val k = it.substringBefore('='); val v = it.substringAfter('=', "")
        params[decode(k)] = if (contentType.startsWith("application/x-www-form-urlencoded") || method == "GET") decode(v) else decodeLoose(v)
    }
    private fun decode(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: Exception) { s }
    private fun decodeLoose(s: String) = if (s.contains('%')) decode(s.replace("+", "%2B")) else s

    private fun parseMultipart() {
        val boundary = "--" + contentType.substringAfter("boundary=").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        text.split(boundary).drop(1).filter { !it.startsWith("--") }.forEach { part ->
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (file != null) {
                val type = Regex("Content-Type: *(.*)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)?.trim() ?: ""
                uploads[name] = Upload(file, type, content.toByteArray(Charsets.ISO_8859_1))
            } else params[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
    }

    fun param(name: String): String = params[name]?.trim() ?: ""
    /** A JSON body (application/json) as an object. */
    fun jsonBody(): JSONObject = JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" })

    fun send(code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    fun json(o: Any) = send(200, "application/json; charset=utf-8", o.toString().toByteArray())
    fun ok(vararg pairs: Pair<String, Any?>) = json(obj("status" to "success", *pairs))
    fun fail(message: String, vararg pairs: Pair<String, Any?>) = json(obj("status" to "error", "message" to message, *pairs))
}

fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().also { o -> pairs.forEach { (k, v) -> o.put(k, v ?: "") } }

/** Stores an uploaded or base64 file under files/<folder>/ and returns its name; it is served back at that path. */
fun storeFile(folder: String, name: String, bytes: ByteArray): String {
    val dir = File(Stub.files, folder).apply { mkdirs() }
    File(dir, name).writeBytes(bytes)
    return name
}

private fun serveFile(call: Call): Boolean {
    val rel = URLDecoder.decode(call.path, "UTF-8")
    if (rel.contains("..")) return false
    val f = listOf(File(Stub.files, rel), File(Stub.home, "files/$rel")).firstOrNull { it.isFile } ?: return false
    val type = when (f.extension.lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "pdf" -> "application/pdf"; else -> "application/octet-stream"
    }
    call.send(200, type, f.readBytes())
    return true
}

fun main() {
    Stub.openDatabase()
    val ip = System.getProperty("stub.ip", "127.0.0.1")
    val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(File(Stub.dir, "server.p12")).use { load(it, "changeit".toCharArray()) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
    val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    val server = HttpsServer.create(InetSocketAddress(ip, 443), 50)
    server.httpsConfigurator = HttpsConfigurator(ssl)
    server.executor = Executors.newFixedThreadPool(8)
    server.createContext("/") { ex ->
        try {
            val call = Call(ex)
            val handler = routes["${call.host}/${call.path}"] ?: routes[call.path]
            when {
                handler != null -> handler(call)
                call.method == "GET" && serveFile(call) -> {}
                else -> call.send(404, "text/plain", "Not Found: ${call.path}".toByteArray())
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            try { ex.sendResponseHeaders(500, -1) } catch (_: Exception) {}
        } finally { ex.close() }
    }
    server.start()
    println("Stand-in school server on https://$ip:443 (${routes.size} paths)")
    if (System.getProperty("stub.watchParent") == "true") {
        // Started by the build: stop when the build that started it ends.
        ProcessHandle.current().parent().ifPresent { it.onExit().thenRun { server.stop(0); exitProcess(0) } }
    }
}
