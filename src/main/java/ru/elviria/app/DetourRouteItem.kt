/*
 * A route reference with its polyline as coordinate pairs.
 */
package ru.elviria.app

data class DetourRouteItem(
    val ref: String,
    val line: List<Pair<Double, Double>>,
)
