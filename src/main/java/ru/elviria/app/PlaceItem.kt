/*
 * Plain value holder for a labelled point, stored longitude first, with an integer radius and a
 * colour string.
 */
package ru.elviria.app

data class PlaceItem(
    val label: String,
    val lng: Double,
    val lat: Double,
    val radiusM: Int,
    val color: String = "#C4A035"
)
