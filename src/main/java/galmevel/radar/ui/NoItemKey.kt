package galmevel.radar.ui

/**
 * Returns null for every argument, so no item supplies its own key.
 */
object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
