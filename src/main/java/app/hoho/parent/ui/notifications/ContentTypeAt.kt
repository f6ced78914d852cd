/*
 * Maps a list index to its item's content type through the given function.
 */
package app.hoho.parent.ui.notifications

class ContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this.contentType(items[index])
}
