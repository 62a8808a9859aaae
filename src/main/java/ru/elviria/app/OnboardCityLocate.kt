package ru.elviria.app

/** Состояние определения города в онбординге. */
data class OnboardCityLocate(
    val phase: String,
    val message: String,
    val suggestHome: Boolean = false,
)
