/*
 * Starts a local server over a store and a backend, then loads its loopback port into a
 * JavaScript-enabled WebView; the server is kept in a field so that onDestroy can stop it.
 */
package `in`.valderen.dsa

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** The start: serves the bundled UI on 127.0.0.1 and shows it in a WebView. */
class MainActivity : Activity() {
    private var server: LocalServer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = LocalServer(this, LocalStore(this), Backend(this))
        s.start()
        server = s
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        setContentView(web)
        web.loadUrl("http://127.0.0.1:${s.listeningPort}/")
    }

    override fun onDestroy() {
        server?.stop()
        super.onDestroy()
    }
}
