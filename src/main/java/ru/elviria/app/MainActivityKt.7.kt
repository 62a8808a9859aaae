/*
 * Builds a nearby-source chooser for a RadarModel. rememberNearbyAction returns a stable callback
 * that opens a dialog offering three sources: device location, the map and an address. Picking
 * location checks permissions, then either locates right away or requests access first. Picking
 * the map sets sortNear and runs the caller's hook, and picking an address switches to
 * NearbyAddressDialog. Two remembered flags, dialog and address, decide which dialog is composed,
 * and the model's darkTheme flag picks the colors.
 */
package ru.elviria.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Light and dark variants come in pairs, and the dark flag chooses between them in each
 * composable.
 */
private val Ink = Color(0xFF12161B)
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
private val LineLight = Color(0x331A1F24)
private val LineDark = Color(0x33FFFFFF)
private val MistLight = Color(0xFF5A6168)
private val MistDark = Color(0xFF9AA7B5)

@Composable
private fun rememberNearbyAction(model: RadarModel, afterLocate: (() -> Unit)? = null): () -> Unit {
    val context = LocalContext.current
    val darkTheme by model.darkTheme.collectAsState()
    // Both flags survive recomposition, and the address choice clears dialog as it sets address,
    // so only one dialog shows at a time.
    var dialog by remember { mutableStateOf(false) }
    var address by remember { mutableStateOf(false) }

    // Closes the chooser before the action runs, so a permission prompt or location request starts
    // with the dialog already gone.
    fun dismissThen(action: () -> Unit) {
        dialog = false
        action()
    }

    fun dismissAndSortNear() {
        dialog = false
        model.sortNear = true
        afterLocate?.invoke()
    }
    // The launcher has to be registered during composition, which is why it is created here and
    // not inside locate. One grant is enough: if only coarse access is granted, any finds a true
    // value and locating proceeds.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) {
            model.sortNear = true
            model.locateForNearby()
        } else {
            // If both requests are refused, sortNear stays true from locate and the model only
            // receives a hint.
            model.nearHint = "Нужен доступ к геолокации"
        }
    }

    // Asks for location access only when neither fine nor coarse access is granted yet.
    fun locate() {
        // Set before the permission check so nearby sorting is on in either branch, including
        // while a request is pending.
        model.sortNear = true
        val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (fine || coarse) {
            model.locateForNearby()
        } else {
            request.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    // Every choice and every dismiss path sets dialog back to false.
    if (dialog) {
        NearbySourceDialog(
            dark = darkTheme,
            canUseMap = afterLocate != null,
            onDismiss = { dialog = false },
            onLocate = { dismissThen(::locate) },
            onMap = ::dismissAndSortNear,
            onAddress = { dialog = false; address = true },
        )
    }

    if (address) {
        // The trailing lambda is the close callback and only clears the address flag.
        NearbyAddressDialog(model, darkTheme) { address = false }
    }

    // Remembered once, so callers keep the same lambda across recompositions; it only sets the
    // flag, and the dialog appears on the next recomposition.
    return remember { { dialog = true } }
}

@Composable
private fun NearbySourceDialog(
    dark: Boolean,
    canUseMap: Boolean,
    onDismiss: () -> Unit,
    onLocate: () -> Unit,
    onMap: () -> Unit,
    onAddress: () -> Unit,
) {
    val panel = if (dark) DarkPanel else PaperPanel
    val mist = if (dark) MistDark else MistLight
    val content = if (dark) Color(0xFFE8EDF2) else Ink
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Рядом", style = MaterialTheme.typography.titleSmall, color = content, fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                NearbyChoiceRow("Моя геолокация", Icons.Outlined.MyLocation, dark = dark, onClick = onLocate)
                // Omitted when the caller passed no afterLocate hook.
                if (canUseMap) NearbyChoiceRow("Работа на карте", Icons.Outlined.Map, dark = dark, onClick = onMap)
                NearbyChoiceRow("По адресу", Icons.Outlined.Search, dark = dark, onClick = onAddress)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть", color = mist, fontWeight = FontWeight.ExtraBold) } },
        containerColor = panel,
        shape = RoundedCornerShape(20.dp),
    )
}

@Composable
private fun NearbyChoiceRow(title: String, icon: ImageVector, dark: Boolean, onClick: () -> Unit) {
    val content = if (dark) Color(0xFFE8EDF2) else Ink
    // With onClick, the Surface makes the whole bordered row clickable, and its transparent color
    // lets the dialog panel show through.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, if (dark) LineDark else LineLight),
        color = Color.Transparent,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The null content description marks the icon as decorative next to the text title.
            Icon(icon, null, Modifier.size(17.dp), tint = content)
            Spacer(Modifier.width(9.dp))
            Text(title, color = content, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            // Takes up the width left after the title inside the full-width row.
            Spacer(Modifier.weight(1f))
        }
    }
}
