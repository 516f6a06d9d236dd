package `in`.valderen.dsa

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command (README), not a test: runs the app under Robolectric until it is stopped. */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        println("DSA app serving at " + startApp(System.getProperty("dsa.backend")).second)
        Thread.sleep(Long.MAX_VALUE)
    }
}
