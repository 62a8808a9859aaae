/*
 * Holds one line's text and time, plus flags for own and system lines; the system flag defaults to
 * false.
 */
package ru.elviria.app

data class SupportLine(val mine: Boolean, val text: String, val time: String, val system: Boolean = false)
