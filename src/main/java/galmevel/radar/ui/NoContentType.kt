package galmevel.radar.ui

/**
 * Returns null for every argument, so no item has a content type.
 */
object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
