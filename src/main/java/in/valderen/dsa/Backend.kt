package `in`.valderen.dsa

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The DSA web backend's HTTP API, as consumed by this app. Cookie
 * auth + proxy throughput is delegated to the backend — the
 * app is a thin caller and never re-implements those contracts.
 * Backend unreachable raises [java.io.IOException] from [proxy]; this
 * class never returns synthetic statuses.
 */
class Backend(ctx: Context) {
    /** The `baseUrl` setting of the `dsa` preferences; the fixed endpoint by default. */
    val baseUrl: String get() = prefs.getString("baseUrl", null) ?: "https://dsa.backend.example"

    private val prefs = ctx.getSharedPreferences("dsa", Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    var sessionCookie: String?
        get() = prefs.getString("session", null)
        set(v) = prefs.edit().putString("session", v).apply()

    /**
     * Only the session cookie is replayed; any other cookies the server sets are dropped.
     */
    private fun cookieHeader(): String? = sessionCookie?.let { "dsa_session=$it" }

    data class Resp(val status: Int, val contentType: String, val body: ByteArray)

    /**
     * Proxy an HTTP call to the backend, relaying cookies; returns raw bytes.
     * Throws [java.io.IOException] if the backend is unreachable.
     */
    fun proxy(method: String, path: String, body: ByteArray?, contentType: String?): Resp {
        val url = baseUrl + path
        val b = Request.Builder().url(url)
        cookieHeader()?.let { b.header("Cookie", it) }
        /**
         * Only the match ignores case; other methods are sent with the caller's spelling.
         */
        when (method.uppercase()) {
            "GET" -> b.get()
            "POST" -> b.post((body ?: ByteArray(0)).toRequestBody(contentType?.toMediaTypeOrNull()))
            else -> b.method(method, body?.toRequestBody(contentType?.toMediaTypeOrNull()))
        }
        /**
         * Non-2xx statuses are returned as-is; only transport failures throw.
         */
        client.newCall(b.build()).execute().use { resp ->
            captureCookie(resp.headers("Set-Cookie"))
            // The body is read before the response closes, and a missing Content-Type is reported
            // as JSON.
            return Resp(resp.code, resp.header("Content-Type") ?: "application/json", resp.body?.bytes() ?: ByteArray(0))
        }
    }

    /**
     * Headers apply in order, so the last dsa_session one wins. An empty or "deleted" value clears
     * the stored session.
     */
    private fun captureCookie(setCookies: List<String>) {
        for (sc in setCookies) {
            if (sc.startsWith("dsa_session=")) {
                val v = sc.substringAfter("dsa_session=").substringBefore(";")
                if (v.isNotEmpty() && v != "deleted") sessionCookie = v
                if (v.isEmpty() || v == "deleted") sessionCookie = null
            }
        }
    }

    fun clearSession() { sessionCookie = null }

    /**
     * Open the backup download as a live stream. Requests gzip
     * explicitly, so the body is returned as sent by the server.
     */
    fun openExport(): okhttp3.Response {
        val b = Request.Builder().url("$baseUrl/api/export")
        b.header("Accept-Encoding", "gzip")
        cookieHeader()?.let { b.header("Cookie", it) }
        // The caller owns the returned response and must close it.
        return client.newCall(b.build()).execute()
    }

    /** Fetches the export manifest from the backend. */
    fun exportManifest(): Resp = proxy("GET", "/api/export/manifest", null, null)

    /** Connect probe: any 2xx is online. Unreachable -> false (never throws). */
    fun isOnline(): Boolean = try {
        val r = proxy("GET", "/healthz", null, null)
        r.status in 200..299
    } catch (_: Exception) { false }
}
