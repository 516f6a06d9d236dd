/*
 * Drives the started app end to end: each test makes HTTP calls to the app's loopback server,
 * which forwards to a MockWebServer. The mock's dispatcher answers from a path-keyed table of
 * response factories and records the last request seen on each path. Setup registers the health
 * route before starting the app, so the app begins online; teardown destroys the activity, which
 * stops its server, then shuts the mock down. Helpers build gzipped export bodies of
 * newline-separated JSON lines, start a sync and poll its status until it stops running, and read
 * slugs out of search results.
 */
package `in`.valderen.dsa

import android.content.pm.PackageManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Each job through the local server of the started app, with MockWebServer as the backend. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val backend = MockWebServer()
    /**
     * Keyed by encoded path without the query; each value builds a new response per request, so
     * one route can answer any number of calls.
     */
    private val routes = ConcurrentHashMap<String, () -> MockResponse>()
    /**
     * Only the latest request per path is kept, so a later call to the same path overwrites the
     * one an assertion might want.
     */
    private val seen = ConcurrentHashMap<String, RecordedRequest>()
    private val http = OkHttpClient()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var url: String

    @Before fun start() {
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val p = request.requestUrl!!.encodedPath
                seen[p] = request
                // Any path without a route gets a 404 with a JSON error body, which job4 and job10
                // expect to see passed through unchanged.
                return routes[p]?.invoke() ?: MockResponse().setResponseCode(404).setBody("{\"error\":\"not_found\"}")
            }
        }
        backend.start()
        route("/healthz")
        // The mock URL ends in a slash, which is trimmed before it is stored as the app's base
        // URL.
        startApp(backend.url("/").toString().trimEnd('/')).let { app = it.first; url = it.second }
    }

    @After fun stop() { app.destroy(); backend.shutdown() }

    /**
     * Cookies are added as separate Set-Cookie headers in the given order, which job3 relies on to
     * check that the last dsa_session wins.
     */
    private fun route(path: String, body: String = "{}", code: Int = 200, vararg cookies: String) {
        routes[path] = { MockResponse().setResponseCode(code).setBody(body).also { r -> cookies.forEach { r.addHeader("Set-Cookie", it) } } }
    }

    private fun call(path: String, body: String? = null): Pair<Int, String> {
        // The app URL already ends in "/", so the leading slash of the path is dropped to avoid a
        // double slash.
        val b = Request.Builder().url(url + path.removePrefix("/"))
        if (body != null) b.post(body.toRequestBody("application/json".toMediaType()))
        http.newCall(b.build()).execute().use { return it.code to it.body!!.string() }
    }

    private fun get(path: String) = JSONObject(call(path).second)
    private fun post(path: String, body: String = "") = JSONObject(call(path, body).second)

    private fun prob(slug: String, id: String, diff: String, topics: List<String> = listOf(),
                     companies: List<String> = listOf(), paid: Boolean = false): String {
        // Tag names replace dashes with spaces while slugs keep them, so name and slug differ for
        // multi-word tags such as hash-table.
        fun tags(l: List<String>) = JSONArray(l.map { JSONObject().put("name", it.replace('-', ' ')).put("slug", it) })
        // The title is the slug with dashes turned into spaces, which is why job5 later expects
        // "two sum" as a title.
        return JSONObject().put("slug", slug).put("data", JSONObject().put("frontendId", id).put("title", slug.replace('-', ' '))
            .put("difficulty", diff).put("paidOnly", paid).put("topicTags", tags(topics))
            .put("companies", JSONObject().put("faang", tags(companies.take(1))).put("other", tags(companies)))).toString()
    }

    private fun export(vararg lines: String) {
        val gz = Buffer().also { b -> GZIPOutputStream(b.outputStream()).use { it.write(lines.joinToString("\n").toByteArray()) } }
        // An Okio Buffer is drained when it is read, so each request gets a clone; without it, a
        // second sync would receive an empty body.
        routes["/api/export"] = { MockResponse().setBody(gz.clone()) }
    }

    /**
     * The first post only starts the sync; the status endpoint is then polled every 20 ms for up
     * to 10 seconds until running is false.
     */
    private fun sync(): JSONObject {
        post("/app/sync")
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            val s = get("/app/sync/status")
            if (!s.getBoolean("running")) return s
            Thread.sleep(20)
        }
        throw AssertionError("sync did not end")
    }

    /**
     * The first sync runs before any export route exists, so the mock answers it with a 404; only
     * the second sync, after export is set, must report 5 problems.
     */
    private fun syncCatalogue() = sync().also {
        export(prob("lru-cache", "146", "Medium", listOf("hash-table", "design"), listOf("google"), paid = true),
            prob("sql-puzzle", "A1", "Easy"),
            prob("two-sum", "1", "Easy", listOf("array", "hash-table"), listOf("google", "amazon")),
            prob("median-of-arrays", "4", "Hard", listOf("array")),
            prob("add-two-numbers", "2", "Medium", listOf("linked-list"), listOf("amazon")))
        assertEquals(5, sync().getInt("count"))
    }

    private fun slugs(query: String): List<String> {
        val items = get("/api/problems?$query").getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it).getString("slug") }
    }

    @Test fun job1_startShowsTheUiAndFallsBackToIt() {
        assertTrue(url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/")))
        val index = call("/")
        assertTrue(index.second.contains("<html"))
        // An unknown page must return the same status and body as the index, so the UI is served
        // for any path the app does not handle.
        assertEquals(index, call("/no/such/page"))
        val ctx = RuntimeEnvironment.getApplication()
        val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        assertEquals("DSA", info.loadLabel(ctx.packageManager).toString())
        assertEquals(R.style.Theme_DSA, info.theme)
        assertEquals(R.mipmap.ic_launcher, info.icon)
    }

    @Test fun job2_statusReportsStoreBackendAndVersion() {
        val s = get("/app/status")
        assertEquals("1.0.8", s.getString("version"))
        assertTrue(s.getBoolean("online"))
        // A fresh app has neither a synced snapshot nor a session, and no problems or notes.
        assertFalse(s.getBoolean("synced") || s.getBoolean("hasSession"))
        assertEquals(0, s.getInt("count") + s.getInt("notesCount"))
        // Replacing the health route with a 503 must flip online to false on the very next status
        // call.
        route("/healthz", code = 503)
        assertFalse(get("/app/status").getBoolean("online"))
    }

    @Test fun job3_signInKeepsTheLastSessionAndSignOutClearsIt() {
        assertEquals(false, get("/api/auth/status").getBoolean("authenticated"))
        // The dispatcher never recorded this path, so the unauthenticated answer was produced
        // without calling the backend.
        assertFalse("status without a session stays local", seen.containsKey("/api/auth/status"))
        // One response sets dsa_session twice with another cookie in between, so the forwarded
        // Cookie header must carry only the last value, "new".
        route("/api/auth/login", "{\"ok\":true}", 200, "dsa_session=old; Path=/", "other=x", "dsa_session=new; Path=/")
        assertTrue(post("/api/auth/login", "{\"username\":\"u\",\"password\":\"p\"}").getBoolean("ok"))
        assertEquals("{\"username\":\"u\",\"password\":\"p\"}", seen["/api/auth/login"]!!.body.readUtf8())
        assertTrue(get("/app/status").getBoolean("hasSession"))
        route("/api/auth/status", "{\"authenticated\":true,\"user\":\"u\"}")
        assertEquals("u", get("/api/auth/status").getString("user"))
        // The Cookie header is compared exactly, so the unrelated "other" cookie must not be
        // forwarded.
        assertEquals("dsa_session=new", seen["/api/auth/status"]!!.getHeader("Cookie"))
        route("/api/auth/logout", "{\"ok\":true}", 200, "dsa_session=deleted; Path=/; Max-Age=0")
        // A logout whose Set-Cookie carries Max-Age=0 must clear the session.
        post("/api/auth/logout")
        assertFalse(get("/app/status").getBoolean("hasSession"))
        // The login route is still registered, so this signs in again before testing a logout that
        // clears the session through an empty value.
        post("/api/auth/login")
        route("/api/auth/logout", "{\"ok\":true}", 200, "dsa_session=; Path=/")
        post("/api/auth/logout")
        assertFalse(get("/app/status").getBoolean("hasSession"))
    }

    @Test fun job4_browsingOnlineIsProxiedWithItsQuery() {
        route("/api/meta", "{\"count\":9}")
        route("/api/problems", "{\"total\":9}")
        route("/api/problems/two-sum", "{\"title\":\"Two Sum\"}")
        assertEquals(9, get("/api/meta").getInt("count"))
        assertEquals(9, get("/api/problems?difficulty=Easy&page=1").getInt("total"))
        // The recorded path includes the query string, so the backend must receive the same query
        // the UI sent.
        assertEquals("/api/problems?difficulty=Easy&page=1", seen["/api/problems"]!!.path)
        assertEquals("Two Sum", get("/api/problems/two-sum").getString("title"))
        assertEquals(404 to "{\"error\":\"not_found\"}", call("/api/problems/nope"))
    }

    @Test fun job5_syncCountsProblemsAndReportsAlreadyWhileRunning() {
        route("/api/export/manifest", "{\"count\":7}")
        export(prob("two-sum", "1", "Easy"), prob("add-two-numbers", "2", "Medium"))
        val slow = routes["/api/export"]!!
        // The body is delayed by 300 ms so the sync is still running when the second post arrives
        // and gets "already".
        routes["/api/export"] = { slow().setBodyDelay(300, TimeUnit.MILLISECONDS) }
        assertTrue(post("/app/sync").getBoolean("started"))
        assertTrue(post("/app/sync").getBoolean("already"))
        val s = sync()
        // done and count are 2 from the two export lines, while total, 7, comes from the manifest
        // endpoint.
        assertEquals(listOf(2, 7, 2), listOf(s.getInt("done"), s.getInt("total"), s.getInt("count")))
        assertTrue(get("/app/status").getBoolean("synced"))
    }

    @Test fun job5_syncSkipsBadLinesAndAFailedExportKeepsTheSnapshot() {
        route("/api/export/manifest", "{\"count\":7}")
        // Of these lines only one is a full problem: the blank line, the non-JSON line, the line
        // without a slug and the line without data are all skipped.
        export("{\"_manifest\":true,\"count\":3}", "", "not json", "{\"data\":{}}", "{\"slug\":\"x\"}",
            prob("two-sum", "1", "Easy"), "{\"_manifest\":true,\"count\":9}")
        val s = sync()
        // The expected total of 3 matches the first in-stream manifest line, not the endpoint's 7
        // or the later 9, and only two-sum is counted.
        assertEquals(listOf(1, 3, 1), listOf(s.getInt("done"), s.getInt("total"), s.getInt("count")))
        routes["/api/export"] = { MockResponse().setResponseCode(401) }
        // A failed export must report its HTTP status in the error while the earlier snapshot of
        // one problem still answers offline.
        assertEquals("export_status_401", sync().getString("error"))
        assertEquals("two sum", get("/api/problems/two-sum").getString("title"))
        assertEquals(1, get("/app/status").getInt("count"))
    }

    @Test fun job6_offlineBrowsingFiltersAndPagesTheSnapshot() {
        syncCatalogue()
        // The expected order follows frontend ids 1, 2, 4 and 146, with the non-numeric id A1
        // last.
        assertEquals(listOf("two-sum", "add-two-numbers", "median-of-arrays", "lru-cache", "sql-puzzle"), slugs(""))
        // A lowercase difficulty still matches "Easy", while the next two lines show that topic
        // matching is case-sensitive on the slug.
        assertEquals(listOf("two-sum", "sql-puzzle"), slugs("difficulty=easy"))
        assertEquals(listOf<String>(), slugs("topic=Array"))
        assertEquals(listOf("two-sum", "median-of-arrays"), slugs("topic=array"))
        assertEquals(listOf("two-sum", "lru-cache"), slugs("company=google"))
        // Filters combine: company amazon leaves two-sum and add-two-numbers, and the search with
        // a double space keeps only the title with both words.
        assertEquals(listOf("add-two-numbers"), slugs("company=amazon&search=Two%20%20numbers"))
        assertEquals(listOf("lru-cache"), slugs("paid=true"))
        assertEquals(4, slugs("paid=false").size)
        // A paid value other than true or false filters nothing, so all 5 problems come back.
        assertEquals(5, slugs("paid=yes").size)
        // Pages count from zero: with two per page, page 1 holds the third and fourth problems.
        assertEquals(listOf("median-of-arrays", "lru-cache"), slugs("perPage=2&page=1"))
        val past = get("/api/problems?page=9&perPage=0")
        // A perPage of 0 is reported as 50, and page 9 is beyond the 5 problems, so items is empty
        // while total stays 5.
        assertEquals(listOf(5, 50, 0), listOf(past.getInt("total"), past.getInt("perPage"), past.getJSONArray("items").length()))
        assertEquals("Hard", get("/api/problems/median-of-arrays").getString("difficulty"))
        val meta = get("/api/meta")
        assertTrue(meta.getBoolean("offline"))
        assertEquals(2, meta.getJSONObject("difficulty").getInt("Easy"))
        // Topics are expected by count descending, with ties in name order: array before
        // hash-table, design before linked-list.
        assertEquals("[{\"name\":\"array\",\"count\":2},{\"name\":\"hash-table\",\"count\":2},{\"name\":\"design\",\"count\":1}," +
            "{\"name\":\"linked-list\",\"count\":1}]", meta.getJSONArray("topics").toString())
        assertEquals(JSONObject().put("authenticated", true).put("offline", true).toString(), get("/api/auth/status").toString())
        // None of these offline answers reached the mock, since neither path was ever recorded.
        assertFalse(seen.containsKey("/api/problems") || seen.containsKey("/api/meta"))
        val store = LocalStore(RuntimeEnvironment.getApplication())
        // A second store reloads repeatedly on another thread while this one reads, so each search
        // and meta call must see all 5 problems and never a partly loaded snapshot.
        val reload = Thread { repeat(500) { store.load() } }.apply { start() }
        while (reload.isAlive) {
            assertEquals(5, store.search("", "", "", "", "", 0, 50).total)
            assertEquals(5, store.meta().getInt("count"))
        }
    }

    @Test fun job7_freeUpWipesTheSnapshotAndKeepsNotes() {
        post("/app/note", "{\"slug\":\"two-sum\",\"note\":\"hash map\"}")
        syncCatalogue()
        val r = post("/app/freeup")
        // Freeing up drops the 5 synced problems to 0 but keeps the one note saved before the
        // sync.
        assertEquals(listOf(0, 1), listOf(r.getInt("count"), r.getInt("notesKept")))
        assertFalse(get("/app/status").getBoolean("synced"))
        assertEquals("hash map", get("/app/note?slug=two-sum").getString("note"))
    }

    @Test fun job8_notesAreSavedListedAndNeedASlug() {
        assertTrue(post("/app/note", "{\"slug\":\"two-sum\",\"note\":\"hash map\"}").getBoolean("ok"))
        post("/app/note", "{\"slug\":\"lru-cache\",\"note\":\"list\"}")
        assertEquals("hash map", get("/app/note?slug=two-sum").getString("note"))
        assertEquals(2, get("/app/notes").getJSONArray("notes").length())
        // Saving an empty note deletes it, so only the two-sum note stays in the list.
        post("/app/note", "{\"slug\":\"lru-cache\",\"note\":\"\"}")
        assertEquals("[{\"slug\":\"two-sum\",\"note\":\"hash map\"}]", get("/app/notes").getJSONArray("notes").toString())
        // An empty slug in the query is rejected with 400 and a JSON error body; a body without a
        // slug or a body that is not JSON is rejected the same way.
        assertEquals(400 to "{\"ok\":false,\"error\":\"slug_required\"}", call("/app/note?slug="))
        assertEquals(400, call("/app/note", "{\"note\":\"x\"}").first)
        assertEquals(400, call("/app/note", "not json").first)
    }

    @Test fun job9_solutionsAreProxiedWithTheirQuery() {
        route("/api/problems/two-sum/solutions", "{\"total\":1}")
        route("/api/problems/two-sum/solution", "{\"title\":\"one\"}")
        assertEquals(1, get("/api/problems/two-sum/solutions?lang=py").getInt("total"))
        // The query reaches the backend unchanged on the solutions path.
        assertEquals("/api/problems/two-sum/solutions?lang=py", seen["/api/problems/two-sum/solutions"]!!.path)
        assertEquals("one", get("/api/problems/two-sum/solution").getString("title"))
    }

    @Test fun job10_videoIsProxied() {
        route("/api/video/two-sum", "{\"slug\":\"two-sum\",\"url\":\"v.mp4\"}")
        assertEquals("v.mp4", get("/api/video/two-sum").getString("url"))
        // A video path without a route is answered by the mock's 404, which must come through as a
        // 404.
        assertEquals(404, call("/api/video/none").first)
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0xFF.toByte(), 0x00)
        routes["/api/video/two-sum.png"] = { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png)) }
        // The body is compared byte for byte, so the proxy must pass binary content through
        // without changing it.
        http.newCall(Request.Builder().url(url + "api/video/two-sum.png").build()).execute().use { assertArrayEquals(png, it.body!!.bytes()) }
    }

    @Test fun unreachableBackendGivesA500JsonError() {
        // With the mock shut down, a proxied call must fail with a 500 and a non-empty error, and
        // the health check must report offline.
        backend.shutdown()
        val (code, body) = call("/api/meta")
        assertEquals(500, code)
        assertTrue(JSONObject(body).getString("error").isNotEmpty())
        assertFalse(get("/app/status").getBoolean("online"))
    }
}
