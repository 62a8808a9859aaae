/*
 * Gives every index a null content type, though items[index] still throws when the index is out of
 * range.
 */
package ru.elviria.app

class ItemTypeLambda(private val items: List<EventItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
