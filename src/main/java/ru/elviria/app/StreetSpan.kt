/*
 * A keyed, labeled polyline stored as a list of coordinate pairs.
 */
package ru.elviria.app

data class StreetSpan(
    val key: String,
    val label: String,
    val line: List<Pair<Double, Double>>,
)
