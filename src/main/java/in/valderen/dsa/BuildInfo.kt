package `in`.valderen.dsa

/** App version label. */
object BuildInfo {
    /**
     * Inlined at each use site, so callers need recompiling after changes.
     */
    const val VERSION = "1.0.8"
}
