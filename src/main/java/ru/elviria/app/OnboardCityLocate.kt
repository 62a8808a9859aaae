package ru.elviria.app

/** Состояние определения города в онбординге. */
internal data class OnboardCityLocate(
    val phase: String,
    val message: String,
    val suggestHome: Boolean = false,
)
