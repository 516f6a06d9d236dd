/*
 * Answers every request from a NanoHTTPD server on the loopback interface. `serve` picks one
 * handler per path and method, and the first branch that matches wins. Problem data is served from
 * `LocalStore` whenever it holds at least one problem; otherwise the request is forwarded through
 * `Backend` and the backend's status, content type and body are copied back unchanged. A POST to
 * `/app/sync` starts one background thread that streams a gzipped, line-per-record export into the
 * store. The four volatile `sync*` fields carry its progress to `/app/sync/status`. Any exception
 * thrown by a handler becomes a JSON 500 answer.
 */
package `in`.valderen.dsa

import android.content.Context

import fi.iki.elonen.NanoHTTPD

import java.util.zip.GZIPInputStream

import org.json.JSONObject

/**
 * On-device HTTP server bound to 127.0.0.1 on a system-assigned port, serving the bundled UI.
 *
 * Routing:
 *   1) On-device store — meta, problem lists and problem details come from the snapshot when one exists.
 *   2) Proxy to the live backend — when no snapshot exists, and always for other auth calls, solutions and video.
 *   3) Static assets for any unmatched request so the SPA works offline after sync.
 */
class LocalServer(
    private val ctx: Context,
    private val store: LocalStore,
    private val backend: Backend,
) : NanoHTTPD("127.0.0.1", 0) {

    /**
     * Notes live apart from the problem store, so `freeUp` can wipe synced problems while notes
     * stay and are reported as `notesKept`.
     */
    private val notes = NotesStore(ctx)

    @Volatile var syncRunning = false
    @Volatile var syncDone = 0
    @Volatile var syncTotal = 0
    @Volatile var syncError: String? = null

    override fun serve(session: IHTTPSession): Response {
        return try {
            val path = session.uri
            val method = session.method.name
            // Branch order matters. `/api/auth/status` must come before the `/api/auth/` prefix.
            // The solutions check comes before `/api/problems/`, so
            // `/api/problems/two-sum/solutions` is proxied instead of being read as a slug
            // `two-sum/solutions`.
            when {
                // ---- app-specific endpoints (device-local) ----
                path == "/app/status" -> appStatus()
                path == "/app/sync" && method == "POST" -> startSync()
                path == "/app/sync/status" -> syncStatus()
                path == "/app/freeup" && method == "POST" -> freeUp()
                path == "/app/note" && method == "GET" -> noteGet(session)
                path == "/app/note" && method == "POST" -> noteSave(session)
                path == "/app/notes" -> json(200, JSONObject().put("ok", true).put("notes", notes.list()))

                // ---- auth: status is device-local if snapshot present, everything else is proxied ----
                path == "/api/auth/status" -> authStatus()
                path.startsWith("/api/auth/") -> proxyJson(session, path)

                // ---- solutions: proxy only ----
                path.endsWith("/solutions") || path.endsWith("/solution") -> proxyGet(path, session.queryParameterString)

                // ---- video: proxy only ----
                path.startsWith("/api/video/") -> proxyGet(path, session.queryParameterString)

                // ---- meta / problems / detail ----
                path == "/api/meta" -> metaOrProxy()
                path == "/api/problems" -> problemsOrProxy(session)
                path.startsWith("/api/problems/") -> problemDetailOrProxy(path)

                // ---- everything else: static assets ----
                else -> serveAsset(path)
            }
        } catch (e: Exception) {
            // Any exception from a handler lands here, including an asset fallback whose
            // `index.html` is also missing.
            json(500, JSONObject().put("ok", false).put("error", e.message ?: "server_error"))
        }
    }

    // ---------- app endpoints ----------

    private fun appStatus(): Response {
        // Synced only means the store holds at least one problem; a wiped or never-synced store
        // reports false with count 0.
        val synced = store.count() > 0
        return json(200, JSONObject()
            .put("synced", synced)
            .put("count", store.count())
            .put("sizeBytes", store.sizeBytes())
            .put("online", backend.isOnline())
            .put("hasSession", backend.sessionCookie != null)
            .put("notesCount", notes.count())
            .put("version", BuildInfo.VERSION))
    }

    private fun noteGet(session: IHTTPSession): Response {
        // Takes the first `slug` query value, so a missing or blank parameter yields 400 before
        // the notes store is touched.
        val slug = session.parameters["slug"]?.firstOrNull().orEmpty()
        if (slug.isEmpty()) return json(400, JSONObject().put("ok", false).put("error", "slug_required"))
        return json(200, notes.get(slug).put("ok", true))
    }

    private fun noteSave(session: IHTTPSession): Response {
        val body = readBody(session)
        // A malformed body is treated as an empty object, which ends in the `slug_required` 400
        // instead of a 500.
        val obj = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
        val slug = obj.optString("slug")
        if (slug.isEmpty()) return json(400, JSONObject().put("ok", false).put("error", "slug_required"))
        return json(200, notes.save(slug, obj.optString("note")))
    }

    /**
     * Synchronizing makes the check and set of `syncRunning` one step, so two concurrent POSTs
     * cannot start two workers; the second one gets `already: true`.
     */
    @Synchronized
    private fun startSync(): Response {
        if (syncRunning) return json(200, JSONObject().put("ok", true).put("already", true))
        syncRunning = true
        // Counters are reset before the thread starts, so a status poll never shows the previous
        // run's numbers or error.
        syncDone = 0; syncTotal = 0; syncError = null
        Thread {
            try {
                doSync()
            } catch (e: Exception) {
                syncError = e.message ?: "sync_failed"
            } finally {
                // Cleared in `finally`, so a new sync can be started after both success and
                // failure.
                syncRunning = false
            }
        }.start()
        return json(200, JSONObject().put("ok", true).put("started", true))
    }

    /**
     * The manifest request only feeds the progress total; any failure there is ignored and
     * `syncTotal` stays 0 unless the stream's own manifest line sets it.
     */
    private fun doSync() {
        // optional total for progress
        try {
            val m = backend.exportManifest()
            if (m.status == 200) {
                syncTotal = JSONObject(String(m.body, Charsets.UTF_8)).optInt("count", 0)
            }
        } catch (_: Exception) {}

        // `use` closes the HTTP response on every exit. The early returns record `syncError`
        // without throwing, so the worker ends normally and status reports the error.
        backend.openExport().use { resp ->
            if (resp.code != 200) { syncError = "export_status_${resp.code}"; return }
            val src = resp.body?.byteStream() ?: run { syncError = "empty_body"; return }
            val gz = GZIPInputStream(src)
            // `beginSync` and `endSync` bracket the stored records. If reading the stream throws,
            // `endSync` is skipped and the worker in `startSync` records the message.
            store.beginSync()
            val reader = gz.bufferedReader(Charsets.UTF_8)
            var first = true
            // Each line holds one JSON object, and blank or unparsable lines are skipped. Only the
            // first parsed line may be a manifest: `{"_manifest":true,"count":3000}` sets the
            // total to 3000. Then `{"slug":"two-sum","data":{...}}` is stored and `syncDone`
            // becomes 1.
            reader.forEachLine { line ->
                if (line.isEmpty()) return@forEachLine
                val obj = try { JSONObject(line) } catch (_: Exception) { return@forEachLine }
                if (first && obj.optBoolean("_manifest")) {
                    syncTotal = obj.optInt("count", syncTotal)
                    first = false
                    return@forEachLine
                }
                first = false
                val slug = obj.optString("slug")
                // Records lacking a `data` object or a slug are dropped and do not count toward
                // `done`.
                val data = obj.optJSONObject("data") ?: return@forEachLine
                if (slug.isNotEmpty()) { store.put(slug, data); syncDone++ }
            }
            store.endSync()
        }
    }

    private fun syncStatus(): Response {
        val o = JSONObject()
            .put("running", syncRunning)
            .put("done", syncDone)
            .put("total", syncTotal)
            .put("count", store.count())
        // The error key appears only after a failed or aborted run, so clients can test for its
        // presence.
        syncError?.let { o.put("error", it) }
        return json(200, o)
    }

    private fun freeUp(): Response {
        // Only synced problems are removed; `notes` is not touched.
        store.wipe()
        return json(200, JSONObject().put("ok", true).put("count", 0).put("notesKept", notes.count()))
    }

    // ---------- DSA endpoints (store first, proxy fallback) ----------

    private fun authStatus(): Response {
        // With a snapshot the device answers authenticated offline without contacting the backend.
        // With a session cookie it forwards the backend's answer as is. Otherwise it reports
        // unauthenticated.
        if (store.count() > 0) {
            return json(200, JSONObject().put("authenticated", true).put("offline", true))
        }
        if (backend.sessionCookie != null) {
            val r = backend.proxy("GET", "/api/auth/status", null, null)
            return newFixedLengthResponse(statusOf(r.status), withCharset(r.contentType),
                r.body.inputStream(), r.body.size.toLong())
        }
        return json(200, JSONObject().put("authenticated", false))
    }

    private fun metaOrProxy(): Response {
        if (store.count() > 0) return json(200, store.meta())
        return proxyGet("/api/meta", null)
    }

    private fun problemsOrProxy(session: IHTTPSession): Response {
        if (store.count() > 0) {
            val q = session.parameters
            fun p(k: String) = q[k]?.firstOrNull().orEmpty()
            // Absent or non-numeric values fall back to defaults: `?page=abc&perPage=20` gives
            // page 0 and 20 per page. Absent filters are passed as empty strings.
            val page = p("page").toIntOrNull() ?: 0
            val per = p("perPage").toIntOrNull() ?: 50
            val res = store.search(p("search"), p("difficulty"), p("topic"), p("company"), p("paid"), page, per)
            return json(200, store.pageToJson(res))
        }
        return proxyGet("/api/problems", session.queryParameterString)
    }

    private fun problemDetailOrProxy(path: String): Response {
        // The rest of the path is the slug. The local lookup runs even when the store is empty,
        // and a null result falls through to the proxy.
        val slug = path.removePrefix("/api/problems/")
        val local = store.detail(slug)
        if (local != null) {
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", local)
        }
        return proxyGet(path, null)
    }

    // ---------- proxy / assets ----------

    private fun proxyGet(path: String, query: String?): Response {
        // The query is appended only when present, e.g. `/api/video/x` with `id=5` becomes
        // `/api/video/x?id=5`.
        val full = if (query.isNullOrEmpty()) path else "$path?$query"
        val r = backend.proxy("GET", full, null, null)
        return newFixedLengthResponse(statusOf(r.status),
            withCharset(r.contentType), r.body.inputStream(), r.body.size.toLong())
    }

    private fun proxyJson(session: IHTTPSession, path: String): Response {
        val body = readBody(session)
        val method = session.method.name
        val payload = body.toByteArray(Charsets.UTF_8)
        // The caller's method and raw body are forwarded with a JSON content type, whatever type
        // the client sent.
        val r = backend.proxy(method, path, payload, "application/json")
        return newFixedLengthResponse(statusOf(r.status),
            withCharset(r.contentType), r.body.inputStream(), r.body.size.toLong())
    }

    private fun readBody(session: IHTTPSession): String {
        return try {
            val files = HashMap<String, String>()
            // NanoHTTPD puts a non-multipart request body under the `postData` key; a parse
            // failure or missing body gives an empty string.
            session.parseBody(files)
            files["postData"] ?: ""
        } catch (_: Exception) { "" }
    }

    private fun serveAsset(uri: String): Response {
        // `/` maps to `index.html`. Any asset that cannot be opened, such as a client-side route
        // `/problems/two-sum`, also falls back to `index.html` so the SPA router can handle it.
        val rel = uri.trimStart('/').ifEmpty { "index.html" }
        return try {
            val ins = ctx.assets.open("web/$rel")
            newChunkedResponse(Response.Status.OK, mime(rel), ins)
        } catch (_: Exception) {
            val ins = ctx.assets.open("web/index.html")
            newChunkedResponse(Response.Status.OK, "text/html", ins)
        }
    }

    /**
     * The type is chosen by file extension only; unknown extensions are sent as
     * `application/octet-stream`.
     */
    private fun mime(p: String): String = when {
        p.endsWith(".html") -> "text/html; charset=utf-8"
        p.endsWith(".js") -> "text/javascript; charset=utf-8"
        p.endsWith(".css") -> "text/css; charset=utf-8"
        p.endsWith(".json") -> "application/json; charset=utf-8"
        p.endsWith(".woff2") -> "font/woff2"
        p.endsWith(".woff") -> "font/woff"
        p.endsWith(".ttf") -> "font/ttf"
        p.endsWith(".png") -> "image/png"
        p.endsWith(".svg") -> "image/svg+xml"
        else -> "application/octet-stream"
    }

    /**
     * "application/json" becomes "application/json; charset=utf-8"; "image/png" is unchanged.
     */
    private fun withCharset(ct: String): String {
        // Compared in lower case, so a header like `Text/Plain; Charset=UTF-8` is kept as sent.
        val low = ct.lowercase()
        if (low.contains("charset")) return ct
        return if (low.startsWith("application/json") || low.startsWith("text/")) "$ct; charset=utf-8" else ct
    }

    /**
     * Every device-local answer goes through here as fixed-length UTF-8 JSON.
     */
    private fun json(code: Int, o: JSONObject): Response =
        newFixedLengthResponse(statusOf(code), "application/json; charset=utf-8", o.toString())

    // NanoHTTPD wants a Response.IStatus; build one from a numeric code.
    private fun statusOf(code: Int): Response.IStatus {
        return object : Response.IStatus {
            override fun getRequestStatus() = code
            /**
             * The description is just the number as text, e.g. 404 gives "404" rather than a
             * reason phrase.
             */
            override fun getDescription() = code.toString()
        }
    }
}
