package `in`.valderen.dsa

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** One note per problem slug, in preferences of their own so that they outlive the synced store. */
class NotesStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("notes", Context.MODE_PRIVATE)

    fun get(slug: String): JSONObject = JSONObject().put("slug", slug).put("note", prefs.getString(slug, "") ?: "")

    /** Saving an empty note removes it. Returns the whole response body of POST /app/note. */
    fun save(slug: String, note: String): JSONObject {
        val e = prefs.edit()
        if (note.isEmpty()) e.remove(slug) else e.putString(slug, note)
        e.apply()
        return get(slug).put("ok", true)
    }

    fun list(): JSONArray {
        val arr = JSONArray()
        prefs.all.keys.sorted().forEach { arr.put(get(it)) }
        return arr
    }

    fun count(): Int = prefs.all.size
}
