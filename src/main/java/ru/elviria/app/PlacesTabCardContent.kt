/*
 * Draws the inner text of the background-work hint card: a title in ink, an explanatory body in
 * mist, and a text button that passes the stored Context to openBackgroundSettings. The class is
 * itself a composable lambda, so callers build it with colors and a Context and then invoke it
 * inside a composition.
 */
package ru.elviria.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PlacesTabCardContent(
    private val ink: Color,
    private val mist: Color,
    private val context: Context
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            // Подсказка о работе в фоне с кнопкой перехода в системные настройки.
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The title and body share the column's 8 dp spacing, and the ink and mist colors
                // set which line stands out.
                Text(
                    "Работа в фоне",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ink
                )
                Text(
                    "На Xiaomi пуши придут, только если разрешён автозапуск и нет ограничений батареи: «Безопасность» → «Автозапуск» и «Экономия батареи» → «Без ограничений».",
                    style = MaterialTheme.typography.bodySmall,
                    color = mist
                )
                // The click uses the Context given at construction rather than one read from the
                // composition.
                TextButton(
                    onClick = { openBackgroundSettings(context) },
                    content = { Text("Открыть настройки") }
                )
            }
    }
}
