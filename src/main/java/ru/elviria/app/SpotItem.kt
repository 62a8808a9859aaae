/*
 * A labeled point given as lng and lat, with radiusM defaulting to 0.
 */
package ru.elviria.app

data class SpotItem(
    val lng: Double,
    val lat: Double,
    val label: String = "",
    val radiusM: Int = 0,
)
