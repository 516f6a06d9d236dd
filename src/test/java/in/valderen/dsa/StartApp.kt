package `in`.valderen.dsa

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as the launcher does, its `baseUrl` setting at [backend]; returns it and the URL its WebView loaded. */
fun startApp(backend: String?): Pair<ActivityController<MainActivity>, String> {
    if (backend != null) RuntimeEnvironment.getApplication().getSharedPreferences("dsa", Context.MODE_PRIVATE)
        .edit().putString("baseUrl", backend).commit()
    val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    val web = c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    return c to shadowOf(web).lastLoadedUrl
}
