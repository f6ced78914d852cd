package app.hoho.parent.ui

/** Top-level routes. */
object Routes {
    const val REGISTER = "register"
    const val LOGIN = "login"
    const val HOME = "home"
    const val CHILD = "child/{childId}?tab={tab}"
    const val REQUESTS = "requests"
    const val NOTIFICATIONS = "notifications"
    const val LOCATION = "location"
    const val SETTINGS = "settings?connect={connect}"

    /**
     * Fills the CHILD pattern: child("a1", 2) gives "child/a1?tab=2", and tab defaults to 0.
     */
    fun child(childId: String, tab: Int = 0) = "child/$childId?tab=$tab"

    /** Builds the settings route with the given connect flag. */
    fun settings(connect: Boolean = false) = "settings?connect=$connect"
}
