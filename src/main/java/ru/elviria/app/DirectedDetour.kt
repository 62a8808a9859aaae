package ru.elviria.app

/** Линия детура с точками начала и конца. */
data class DirectedDetour(
    val line: List<Pair<Double, Double>>,
    val start: Pair<Double, Double>,
    val end: Pair<Double, Double>,
)
