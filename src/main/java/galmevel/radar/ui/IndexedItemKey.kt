/*
 * Wraps a per-item key function as an index-based lookup over a list.
 */
package galmevel.radar.ui

class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
