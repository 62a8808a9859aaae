/*
 * Lays out an event's meta parts as one dot-separated line, turning at most one part into a gold
 * pill; the map label takes precedence over the district.
 */
package ru.elviria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Renders the meta line of an event; the map link or the district becomes a highlighted chip.
@Composable
private fun EventMetaText(
    item: EventItem,
    style: TextStyle,
    color: Color,
    includeExpiry: Boolean = true,
    shortRoutes: Boolean = false,
    emptyText: String = "",
    maxLines: Int = Int.MAX_VALUE,
    onMapClick: (() -> Unit)? = null,
    onDistrictClick: (() -> Unit)? = null
) {
    val cityName = LocalCityName.current
    // When eventMetaParts returns nothing, a non-blank emptyText becomes the only part; a blank
    // one leaves the list empty.
    val parts = eventMetaParts(item, includeExpiry, shortRoutes, cityName)
        .ifEmpty { listOfNotNull(emptyText.takeIf { it.isNotBlank() }) }
    // A district gets a pill only if it differs from the city name (ignoring case), the location
    // type is "district" and a district handler exists.
    val district = item.districtName
        ?.takeIf { it.isNotBlank() && !it.equals(cityName, ignoreCase = true) }
        ?.takeIf { item.locationType == "district" && onDistrictClick != null }
    // The district must appear verbatim among the parts, so indexOf's -1 becomes null.
    val districtIndex = district?.let { parts.indexOf(it).takeIf { index -> index >= 0 } }
    val mapIndex = parts.indexOf("На карте")

    // With no pill, everything is one Text that honours maxLines and ellipsis.
    if (mapIndex < 0 && districtIndex == null) {
        Text(
            text = parts.joinToString(" · "),
            color = color,
            style = style,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis
        )
        return
    }

    val actionIndex = if (mapIndex >= 0) mapIndex else districtIndex!!
    val actionText = if (mapIndex >= 0) "На карте" else district!!
    // The map pill may still get a null handler; then it is drawn but not clickable.
    val actionClick = if (mapIndex >= 0) onMapClick else onDistrictClick
    val before = parts.take(actionIndex).joinToString(" · ")
    val after = parts.drop(actionIndex + 1).joinToString(" · ")

    Row(verticalAlignment = Alignment.CenterVertically) {
        if (before.isNotEmpty()) {
            // The separator stays with the preceding text so the spacer falls between the dot and
            // the pill.
            Text(
                text = "$before ·",
                color = color,
                style = style,
                softWrap = false,
                maxLines = 1
            )
            Spacer(Modifier.width(5.dp))
        }
        Text(
            text = actionText,
            color = Gold,
            style = style.copy(fontWeight = FontWeight.SemiBold),
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Gold.copy(alpha = 0.20f))
                .then(if (actionClick != null) Modifier.clickable { actionClick() } else Modifier)
                .padding(horizontal = 9.dp, vertical = 2.dp)
        )
        if (after.isNotEmpty()) {
            Spacer(Modifier.width(5.dp))
            // Only this trailing text takes a non-filling weight with ellipsis, so it shrinks
            // first while the earlier text and the pill keep their width.
            Text(
                text = "· $after",
                color = color,
                style = style,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
        }
    }
}
