package app.hoho.parent.ui.notifications

// Default content type for list items: always none.
object NullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
