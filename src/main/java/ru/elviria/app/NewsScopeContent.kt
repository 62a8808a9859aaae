/*
 * Lets the user pick which news scope drives notifications, and opens the category picker. Three
 * chips map the keys "all", "map" and "places" to labels, and a tap calls model.setNotifyMode. The
 * highlighted chip and the hint text follow the newsScope argument, not the tap itself, so they
 * change only when the caller recomposes with the new value. The bottom chip summarises
 * notifyCategories and does nothing except set newsCategoriesOpen to true.
 */
package ru.elviria.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * News settings block: scope chips, a hint for the chosen scope and a chip
 * that opens the category list.
 */
@Composable
fun AnimatedVisibilityScope.NewsScopeContent(mist: Color, newsScope: String, model: RadarModel, line: Color, notifyCategories: State<String>, newsCategoriesOpen: MutableState<Boolean>) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("Какие новости", color = mist, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
      // The list order is the left-to-right chip order. The first element of each pair is the key
      // sent to the model and compared with newsScope.
      listOf("all" to "Все новости", "map" to "Только на карте", "places" to "Мои места").forEach { (scope, label) ->
        val selected = newsScope == scope
        // All three colors share the same 220 ms tween, so background, text and border change
        // together when the selection moves.
        val bg by animateColorAsState(if (selected) Color(0x33C4A035) else Color.Transparent, tween(220), label = "scope-bg")
        val fg by animateColorAsState(if (selected) Gold else mist, tween(220), label = "scope-fg")
        val stroke by animateColorAsState(if (selected) Gold else line, tween(220), label = "scope-stroke")
        Surface(
          onClick = remember(model, scope) { { model.setNotifyMode(scope) } },
          shape = RoundedCornerShape(10.dp),
          color = bg,
          border = BorderStroke(1.dp, stroke),
        ) {
          // maxLines = 1 keeps each label on a single line, so a long label is cut off instead of
          // wrapping.
          Text(label, color = fg, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center, maxLines = 1, modifier = Modifier
            .padding(horizontal = 9.dp, vertical = 8.dp),)
        }
      }
    }
    // The hint is keyed on newsScope: on each change the new hint fades in over 220 ms while the
    // old one fades out over 120 ms. The else branch covers "all" and any unrecognised key.
    AnimatedContent(
      targetState = newsScope,
      transitionSpec = { fadeIn(tween(220)).togetherWith(fadeOut(tween(120))) },
      label = "scope-hint",
    ) { target ->
      Text(
        when (target) {
          "map" -> "Самое свежее с дорог и трасс — по всей России. Пуш об этом придёт всегда, когда действительно надо; в фоне от тебя пушей не требуем."
          "places" -> "Для каждого твоего места (Мои места → «Подсказывать рядом») — оно же влияет на оповещения о направлении и о скорых авариях. RSS-ленты (ДИПБезопасность) и yandex-roads (Краснодарская трасса) охватывают весь город в радиусе 5 км. Если места нет в списке — услуга «Новости» включается кнопкой в «Мои места»."
          else -> "Дорожные новости ровно по одному принципу с пушей: с дорог и трасс — по всей стране; по месту — точечные события прямо рядом с историей Соколова про Апатит. Если MobD/yandex-roads/ДИПБезопасности молчат — раздел скажет честно «вестей нет», без подставных новостей."
        },
        modifier = Modifier.animateContentSize(tween(220)),
        color = mist,
        style = MaterialTheme.typography.bodySmall,
        lineHeight = 16.sp,
      )
    }
    // Чип показывает число выбранных категорий; нажатие открывает их список.
    val notifyCategoryCount = if (notifyCategories.value.isBlank()) "Категории · все" else "Категории · ${model.notifyCategoryChecked().size}"
    // A blank or whitespace-only category string reads as "all". Otherwise the number comes from
    // model.notifyCategoryChecked() rather than from the string, so a non-blank value with three
    // checked entries shows "Категории · 3".
    Surface(
      onClick = { newsCategoriesOpen.value = true },
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(10.dp),
      color = Color(0x22C4A035),
      border = BorderStroke(1.dp, Gold),
    ) {
      PlacesTabCategory(notifyCategoryCount)()
    }
  }
}
