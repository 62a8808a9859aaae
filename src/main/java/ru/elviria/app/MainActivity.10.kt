/*
 * Renders parts of a profile dialog and a remote news photo in Jetpack Compose, and wraps Compose
 * state holders in small read, write and select helpers for a tab-like control. ProfileDialog
 * collects several model flows as state and hands them, together with an editable name draft, to
 * separate builders for the dialog's buttons, title and body. RemoteImage keeps per-URL bitmap,
 * loading and failure flags, starts loading in an effect, and draws whichever of photo, spinner or
 * failure icon its flags select. The colour constants at the end are shared by both composables.
 */
package ru.elviria.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * Each accessor here only reads or writes the holder it is given, so every caller must pass the
 * same holder that the UI observes, or the change stays invisible.
 */
private fun pulseTabSelected(state: MutableIntState): Int = state.intValue

private fun pulseTabPage(state: MutableIntState): Int = state.intValue

private fun pulseTabOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPulseTabOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pulseTabCount(state: MutableIntState): Int = state.intValue

private fun pulseTabTitle(state: MutableState<String>): String = state.value

private fun pulseTabExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setPulseTabExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pulseTabVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPulseTabVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pulseTabSubtitle(state: MutableState<String>): String = state.value

private fun pulseTabLabel(state: MutableState<String>): String = state.value

private fun pulseTabHint(state: MutableState<String>): String = state.value

private fun pulseTabNote(state: MutableState<String>): String = state.value

private fun pulseTabUiColumn(state: MutableIntState): Int = state.intValue

private fun pulseTabUiRow(state: MutableIntState): Int = state.intValue

/**
 * Takes the index first and the holder second, the reverse of the setter it forwards to.
 */
private fun selectPulseTab(i: Int, state: MutableIntState) {
    setPulseTabSelected(state, i)
}

private fun selectPulseTabPage(i: Int, state: MutableIntState) {
    setPulseTabPage(state, i)
}

// Choosing index 1 also fires the callback.
private fun selectPulseTabCount(i: Int, onFirst: () -> Unit, state: MutableIntState) {
    setPulseTabCount(state, i)
    // The match is exact, so only index 1 triggers onFirst, and choosing 1 again runs it again.
    if (i == 1) {
        onFirst()
    }
}

@Composable
private fun ProfileDialog(
    model: RadarModel,
    onClose: () -> Unit,
) {
    // collectAsState recomposes the dialog whenever any of these flows emits, so every value below
    // is always the latest one.
    val darkTheme by model.darkTheme.collectAsState()
    val profileName by model.profileName.collectAsState()
    val cityName by model.cityName.collectAsState()
    val places by model.places.collectAsState()
    val notifyRoads by model.notifyRoads.collectAsState()
    val notifyRoutes by model.notifyRoutes.collectAsState()

    // Keyed on profileName, so a new saved name replaces any unsaved edits. A name that is blank
    // or whitespace only, such as "  ", starts the draft as "" rather than the spaces.
    val draft = remember(profileName) { mutableStateOf(if (profileName.isBlank()) "" else profileName) }
    // The dialog body text uses the lighter grey in the dark theme and the darker grey in the
    // light theme.
    val textColor = if (darkTheme) MistDark else MistLight

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { profileDialogConfirm(model, draft, onClose) },
        dismissButton = { profileDialogDismiss(onClose) },
        title = { profileDialogTitle() },
        text = {
            profileDialogText(
                draft,
                textColor,
                model,
                cityName,
                places,
                notifyRoads,
                notifyRoutes,
            )
        },
    )
}

private fun profileDraftText(draft: MutableState<String>): String = draft.value

@Composable
private fun RemoteImage(
    model: RadarModel,
    url: String,
    modifier: Modifier = Modifier,
) {
    // All three holders are keyed on url, so a new address starts again from no bitmap, loading
    // true and not failed instead of showing the old photo.
    val bitmap = remember(url) { mutableStateOf<Bitmap?>(null) }
    val loading = remember(url) { mutableStateOf(true) }
    val failed = remember(url) { mutableStateOf(false) }
    // The effect is keyed on the same url, so Compose cancels a load still running for the old
    // address and starts one for the new address.
    LaunchedEffect(url) {
        remoteImageLoad(model, url, loading, failed, bitmap)
    }
    val loaded = bitmap.value
    // Branch order sets priority: a loaded bitmap is shown even if the flags still say loading or
    // failed. When none of the three holds, nothing is drawn.
    when {
        loaded != null -> Image(
            bitmap = loaded.asImageBitmap(),
            contentDescription = "Фото к новости",
            modifier = modifier
                .heightIn(min = 140.dp, max = 220.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
        // The placeholder is as tall as the photo's 140.dp minimum, so the layout keeps its height
        // when the image arrives.
        loading.value -> Box(
            modifier = modifier
                .height(140.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x22808080)),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Gold,
                strokeWidth = 2.5.dp,
            )
        }
        // The failure box is shorter than the placeholder at 88.dp, so a missing photo takes up
        // less room in the list.
        failed.value -> Box(
            modifier = modifier
                .height(88.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x22808080)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Photo,
                contentDescription = "Фото не загрузилось",
                modifier = Modifier.size(28.dp),
                tint = Color(0xFF9AA5B1),
            )
        }
    }
}

private val Gold = Color(0xFFC4A035)
private val MistLight = Color(0xFF5A6168)
private val MistDark = Color(0xFF9AA7B5)
