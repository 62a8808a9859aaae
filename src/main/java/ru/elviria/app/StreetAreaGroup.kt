/*
 * Groups event ids under a keyed, labeled polyline of coordinate pairs, with color, paint and
 * zoneRadius values.
 */
package ru.elviria.app

data class StreetAreaGroup(
    val key: String,
    val label: String,
    val line: List<Pair<Double, Double>>,
    val eventIds: List<Int>,
    val color: String,
    val paint: String,
    val zoneRadius: Int,
)
