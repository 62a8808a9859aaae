/*
 * Turns a key function of index and item into a lookup by index alone.
 */
package ru.elviria.app

class ItemKeyLambda(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<EventItem>,
) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
