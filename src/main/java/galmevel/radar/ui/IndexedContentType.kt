/*
 * Wraps a per-item content-type function as an index-based lookup over a list.
 */
package galmevel.radar.ui

class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
