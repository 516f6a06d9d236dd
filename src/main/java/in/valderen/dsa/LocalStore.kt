/*
 * Keeps an offline copy of problem records in app storage: one JSON file per slug under a problems
 * folder, plus index.json, an array of compact summaries that load() reads into memory. A sync
 * runs beginSync, then put once per record, then endSync. That clears the folder, collects
 * summaries as records arrive, writes the index once at the end and reloads it. search and meta
 * read only the in-memory summaries under the object's lock, while detail reads the per-slug file
 * from disk. pageToJson shapes a search result for the caller.
 */
package `in`.valderen.dsa

import android.content.Context
import java.io.File
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(ctx: Context) {

    private val root = File(ctx.filesDir, "store")
    private val problemsDir = File(root, "problems")
    private val indexFile = File(root, "index.json")

    /**
     * items is kept sorted by idNum for paging, and bySlug answers has(). If two entries share a
     * slug, the list keeps both but the map keeps the last.
     */
    private val items = ArrayList<Idx>()
    private val bySlug = HashMap<String, Idx>()

    @Volatile var loaded = false
        private set

    init {
        problemsDir.mkdirs()
        load()
    }

    @Synchronized
    fun load() {
        // Both collections are cleared before reading, so a missing index leaves the store empty
        // rather than stale.
        items.clear(); bySlug.clear()
        if (indexFile.exists()) {
            // A parse error stops reading. Entries added before it stay, later ones are dropped,
            // and loaded still becomes true.
            try {
                val arr = JSONArray(indexFile.readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val idx = fromIndexJson(o)
                    items.add(idx); bySlug[idx.slug] = idx
                }
            } catch (e: Exception) {}
        }
        // The sort is stable. Non-numeric ids sort last as Int.MAX_VALUE and keep their file order
        // among themselves.
        items.sortBy { it.idNum }
        loaded = true
    }

    fun count(): Int = items.size
    fun has(slug: String): Boolean = bySlug.containsKey(slug)
    /**
     * Counts only files directly inside the problems folder plus the index.
     */
    fun sizeBytes(): Long { var t = 0L; problemsDir.listFiles()?.forEach { t += it.length() }; if (indexFile.exists()) t += indexFile.length(); return t }

    fun detail(slug: String): String? {
        val f = File(problemsDir, "$slug.json")
        return if (f.exists()) f.readText() else null
    }

    fun wipe() {
        problemsDir.deleteRecursively(); problemsDir.mkdirs(); indexFile.delete()
        synchronized(this) { items.clear(); bySlug.clear() }
    }

    // --- sync session (index is written at the end) ---
    private var writeIndex: JSONArray? = null
    /**
     * Existing detail files are deleted at once. Until endSync, detail() returns null for them
     * while the in-memory index still lists them.
     */
    fun beginSync() { problemsDir.deleteRecursively(); problemsDir.mkdirs(); writeIndex = JSONArray() }
    fun put(slug: String, dataJson: JSONObject) {
        File(problemsDir, "$slug.json").writeText(dataJson.toString())
        // Outside a session writeIndex is null, so the file is written but gets no index entry.
        // Putting the same slug twice adds two entries.
        writeIndex?.put(toIndexJson(slug, dataJson))
    }
    /**
     * The index is written only here and then reloaded, so new records become searchable only
     * after endSync.
     */
    fun endSync() { writeIndex?.let { indexFile.writeText(it.toString()) }; writeIndex = null; load() }

    // --- read API ---
    @Synchronized
    fun search(query: String, difficulty: String, topic: String, company: String, paid: String, page: Int, perPage: Int): Page {
        // A perPage outside 1..200, such as 0 or 500, falls back to 50.
        val per = if (perPage in 1..200) perPage else 50
        // For example, "  Two  Sum " becomes ["two", "sum"]. A blank query gives no terms and
        // matches everything.
        val terms = query.lowercase().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val out = ArrayList<Idx>()
        for (pi in items) {
            // Difficulty compares case-insensitively, but topic and company must equal a stored
            // slug exactly.
            if (difficulty.isNotEmpty() && !pi.difficulty.equals(difficulty, true)) continue
            if (paid == "true" && !pi.paidOnly) continue
            if (paid == "false" && pi.paidOnly) continue
            if (topic.isNotEmpty() && topic !in pi.topics) continue
            if (company.isNotEmpty() && company !in pi.companies) continue
            // Every term must be a substring of blob. For example, "sum" matches a blob that
            // contains "two sum".
            if (terms.isNotEmpty() && !terms.all { pi.blob.contains(it) }) continue
            out.add(pi)
        }
        // Pages count from 0. With page 2 and per 50, items 100 to 149 are returned and total
        // still counts all matches.
        val start = page * per
        if (start >= out.size) return Page(out.size, page, per, emptyList())
        val end = min(start + per, out.size)
        return Page(out.size, page, per, out.subList(start, end))
    }

    @Synchronized
    fun meta(): JSONObject {
        val diff = HashMap<String, Int>(); val topicCnt = HashMap<String, Int>(); val compCnt = HashMap<String, Int>()
        for (pi in items) {
            diff[pi.difficulty] = (diff[pi.difficulty] ?: 0) + 1
            for (t in pi.topics) topicCnt[t] = (topicCnt[t] ?: 0) + 1
            for (c in pi.companies) compCnt[c] = (compCnt[c] ?: 0) + 1
        }
        return JSONObject().apply {
            put("count", items.size)
            // Difficulty counts become an object keyed by the stored difficulty string.
            put("difficulty", JSONObject(diff))
            put("topics", countArray(topicCnt))
            put("companies", countArray(compCnt))
            put("offline", true)
        }
    }

    private fun countArray(m: Map<String, Int>): JSONArray {
        val arr = JSONArray()
        // Sorted by count, highest first, with ties ordered by name ascending.
        m.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .forEach { arr.put(JSONObject().put("name", it.key).put("count", it.value)) }
        return arr
    }

    fun pageToJson(p: Page): JSONObject {
        val items = JSONArray()
        for (pi in p.items) items.put(JSONObject()
            .put("frontendId", pi.frontendId).put("slug", pi.slug).put("title", pi.title)
            .put("difficulty", pi.difficulty).put("paidOnly", pi.paidOnly).put("acRate", pi.acRate)
            .put("topics", JSONArray(pi.topics)).put("companies", JSONArray(pi.companies))
            .put("hasEditorial", pi.hasEditorial).put("hasVideo", pi.hasVideo).put("solutionsTotal", 0))
        return JSONObject().put("total", p.total).put("page", p.page).put("perPage", p.perPage).put("items", items)
    }

    // --- model ---
    data class Idx(val frontendId: String, val slug: String, val title: String, val difficulty: String,
                   val paidOnly: Boolean, val acRate: Double, val topics: List<String>, val companies: List<String>,
                   val hasEditorial: Boolean, val hasVideo: Boolean, val blob: String, val idNum: Int)
    data class Page(val total: Int, val page: Int, val perPage: Int, val items: List<Idx>)

    // --- (de)serialization of the per-problem sync payload ---
    private fun toIndexJson(slug: String, d: JSONObject): JSONObject {
        val topics = ArrayList<String>()
        /**
         * catalogTopicTags is used only when topicTags is absent or not an array.
         */
        val tt = d.optJSONArray("topicTags") ?: d.optJSONArray("catalogTopicTags")
        tt?.let { for (i in 0 until it.length()) { val s = it.getJSONObject(i).optString("slug"); if (s.isNotEmpty()) topics.add(s) } }
        val companies = ArrayList<String>()
        val co = d.optJSONObject("companies")
        // company slugs from all groups, without duplicates
        val seen = HashSet<String>()
        /**
         * Each key of companies is a group; a value that is not an array is skipped.
         */
        co?.let { for (k in it.keys()) { val arr = it.optJSONArray(k) ?: continue
            for (i in 0 until arr.length()) { val s = arr.getJSONObject(i).optString("slug"); if (s.isNotEmpty() && seen.add(s)) companies.add(s) } } }
        val ed = d.optJSONObject("editorial")
        val hasEditorial = ed != null && ed.optString("content").isNotEmpty()
        val hasVideo = ed?.optBoolean("hasVideo") == true
        val blobSb = StringBuilder()
        /**
         * The search blob holds the lowercased title and slug, the frontendId, then topic names
         * (not slugs) and company slugs, each followed by a space.
         */
        blobSb.append(d.optString("title").lowercase()).append(' ').append(slug.lowercase()).append(' ').append(d.optString("frontendId")).append(' ')
        tt?.let { for (i in 0 until it.length()) blobSb.append(it.getJSONObject(i).optString("name").lowercase()).append(' ') }
        for (c in companies) blobSb.append(c).append(' ')
        return JSONObject().put("frontendId", d.optString("frontendId")).put("slug", slug).put("title", d.optString("title"))
            .put("difficulty", d.optString("difficulty")).put("paidOnly", d.optBoolean("paidOnly"))
            .put("acRate", d.optDouble("acRate", 0.0)).put("topics", JSONArray(topics)).put("companies", JSONArray(companies))
            .put("hasEditorial", hasEditorial).put("hasVideo", hasVideo).put("blob", blobSb.toString())
    }

    private fun fromIndexJson(o: JSONObject): Idx {
        val topics = ArrayList<String>(); o.optJSONArray("topics")?.let { for (i in 0 until it.length()) topics.add(it.getString(i)) }
        val companies = ArrayList<String>(); o.optJSONArray("companies")?.let { for (i in 0 until it.length()) companies.add(it.getString(i)) }
        val fid = o.optString("frontendId")
        return Idx(fid, o.optString("slug"), o.optString("title"), o.optString("difficulty"),
            o.optBoolean("paidOnly"), o.optDouble("acRate", 0.0), topics, companies,
            o.optBoolean("hasEditorial"), o.optBoolean("hasVideo"), o.optString("blob"), fid.toIntOrNull() ?: Int.MAX_VALUE)
    }
}
