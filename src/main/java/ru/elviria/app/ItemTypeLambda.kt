/*
 * Gives every index a null content type, though items[p1] still throws when the index is out of
 * range.
 */
package ru.elviria.app

class ItemTypeLambda(private val items: List<EventItem>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
