package ru.elviria.app

/** Состояние определения города в онбординге. */
data class OnboardCityLocate(
    val phase: String,
    val message: String,
    val suggestHome: Boolean = false,
)

/** Определение города так, как его показывает онбординг: по фазе OnboardCityLocate из модели. */
sealed interface OnboardCityLocateState {
    data object Locating : OnboardCityLocateState
    data class Error(val message: String) : OnboardCityLocateState
    data class Done(val cityName: String) : OnboardCityLocateState

    companion object {
        /** "searching", "error", "done" (message — город); иначе ничего. */
        fun of(locate: OnboardCityLocate?): OnboardCityLocateState? = when (locate?.phase) {
            "searching" -> Locating
            "error" -> Error(locate.message)
            "done" -> Done(locate.message)
            else -> null
        }
    }
}
