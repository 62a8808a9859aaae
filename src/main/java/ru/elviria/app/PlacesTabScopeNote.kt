/*
 * Chooses the explanation shown for the selected news scope and draws it as small mist-colored
 * text. The AnimatedContentScope receiver lets an instance serve directly as AnimatedContent's
 * content lambda, with the target scope string as its argument.
 */
package ru.elviria.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class PlacesTabScopeNote(
    private val mist: Color
) {

    @Composable
    operator fun AnimatedContentScope.invoke(scope: String) {
            // Only the exact strings "places" and "map" get their own notes, and any other value,
            // such as a misspelled key, falls back to the note for all city news.
            val scopeNote = when (scope) {
                "places" -> "Только новости рядом с вашими «Моими местами» (Дом и другие точки с радиусом). Без мест пуши новостей не приходят."
                "map" -> "Только новости, которые есть на карте: с меткой или в районе. Новости на весь город без метки не приходят."
                else -> "Все опубликованные новости города, в том числе без метки на карте."
            }
            Text(
                scopeNote,
                style = MaterialTheme.typography.bodySmall,
                color = mist
            )
    }
}
