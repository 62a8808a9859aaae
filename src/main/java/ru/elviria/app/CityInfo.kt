/*
 * Holds a city's identifier, display name, map centre, optional bounding box and beta flag.
 */
package ru.elviria.app

data class CityInfo(
    val slug: String,
    val name: String,
    val centerLng: Double, // lng
    val centerLat: Double, // lat
    val west: Double = 0.0, val south: Double = 0.0, val east: Double = 0.0, val north: Double = 0.0,
    val beta: Boolean = false,
)
