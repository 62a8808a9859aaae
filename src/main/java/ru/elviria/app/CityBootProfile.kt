package ru.elviria.app

// Стартовый профиль города: имя, центр, bbox.
// [beta] — признак бета-города.
data class CityBootProfile(
    val name: String,
    val center: Pair<Double, Double>,
    val bbox: List<Double>,
    val beta: Boolean = false
)
