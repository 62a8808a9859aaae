/*
 * Wraps a view-based ad banner for Compose: the top and in-feed banners both delegate to
 * BannerSlot, which embeds a BannerHost through AndroidView. The slot's height lives in Compose
 * state that starts at 0 and changes only when BannerHost reports a height through its callback,
 * so a banner that has not loaded takes no space. The feed variant also tracks load status so it
 * can show its label.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

val YANDEX_BANNER_AD_UNIT = "R-M-XXXXXXXX-X"

/** Позиции (индексы элементов списка) после которых вставляем in-feed баннер. */
val FEED_BANNER_AFTER = intArrayOf(4, 14)

/** Позиции после которых вставляем баннер в ленту событий. */
val PULSE_BANNER_AFTER = intArrayOf(3, 9, 15)

/** Липкий верхний баннер. Скрыт (height 0), пока не загрузился, — без чёрной полосы. */
@Composable
fun YandexTopBanner(darkTheme: Boolean, onLoadedChanged: (Boolean) -> Unit, modifier: Modifier = Modifier) {
  BannerSlot(
      darkTheme = darkTheme,
      heightDp = 80,
      isTop = true,
      onLoadedChanged = onLoadedChanged,
      modifier = modifier,
  )
}

/**
 * In-feed баннер. Слот схлопывается (height 0), пока не загрузился.
 */
@Composable
fun YandexFeedBanner(index: Int, color: Color, darkTheme: Boolean, modifier: Modifier = Modifier) {
  // The state is keyed on index, so a new index resets it to 0 and hides the label until that slot
  // reports a load again; 1 means loaded and 0 means not.
  var loaded by remember(index) { mutableIntStateOf(0) }
  Column(modifier = modifier.fillMaxWidth()) {
    // Едва заметная плашка «Реклама» — только когда баннер реально загрузился.
    if (loaded > 0) {
      Text(
          "Реклама",
          style = MaterialTheme.typography.labelSmall,
          color = color,
          modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
      )
    }
    BannerSlot(
        darkTheme = darkTheme,
        heightDp = 70,
        isTop = false,
        onLoadedChanged = { ok -> loaded = if (ok) 1 else 0 },
        modifier = Modifier.fillMaxWidth(),
    )
  }
}

@Composable
private fun BannerSlot(
    darkTheme: Boolean,
    heightDp: Int,
    isTop: Boolean,
    onLoadedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
  // The factory runs once per view, so BannerHost gets the width and height read at creation;
  // later values are not passed through it. Its load callback calls the latest onLoadedChanged.
  val screenWidthDp = LocalConfiguration.current.screenWidthDp
  var currentHeight by remember { mutableIntStateOf(0) }
  val currentOnLoadedChanged by rememberUpdatedState(onLoadedChanged)

  // Each recomposition runs update, which passes only the current theme to the existing host, and
  // onRelease frees the view when it leaves composition.
  AndroidView(
      factory = { ctx ->
        BannerHost(ctx, screenWidthDp, heightDp, isTop, darkTheme, { currentOnLoadedChanged(it) }) { currentHeight = it }
      },
      modifier = modifier.fillMaxWidth().height(currentHeight.dp),
      onRelease = { view -> view.release() },
      update = { host -> host.applyTheme(darkTheme) },
  )
}
