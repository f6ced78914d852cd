/*
 * Maps a list index to its item's key; an index outside the list throws.
 */
package app.hoho.parent.ui.notifications

class ItemKeyAt(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(items[index])
}
