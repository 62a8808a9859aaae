/*
 * Draws a themed bottom navigation bar. RadarBottomBar takes its panel, hairline and muted-text
 * colours from the dark flag, then wraps a rounded, bordered Surface around RadarBottomBarItems,
 * passing the selected index and callback straight through. BottomNavItem draws one entry, an icon
 * above a label, whose tint and chip styling follow from two flags: selected and prominent. Each
 * light colour value has a dark counterpart, and one flag chooses between them.
 */
package ru.elviria.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Colour literals are ARGB, so the leading 0x33 makes this hairline mostly transparent over either
 * panel.
 */
val LineLight = Color(0x331A1F24)

val Gold = Color(0xFFC4A035)

val MistLight = Color(0xFF5A6168)

/**
 * The 0xF2 alpha makes the panel nearly opaque.
 */
private val PaperPanel = Color(0xF2FFFCF7)

private val DarkPanel = Color(0xF2161C22)

val LineDark = Color(0x33FFFFFF)

val MistDark = Color(0xFF9AA7B5)

@Composable
fun RadarBottomBar(
    selected: Int,
    onSelected: (Int) -> Unit,
    dark: Boolean,
) {
    // All three colours switch on the same flag, so a dark panel never gets light-theme lines or
    // text.
    val panel = if (dark) DarkPanel else PaperPanel
    val hairline = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    // The navigation-bar insets are applied before the inner padding, so the panel sits above the
    // system navigation bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = panel,
            border = BorderStroke(1.dp, hairline),
        ) {
            // No selection state is held here: the caller owns selected and must update it from
            // onSelected, or the highlight will not move.
            RadarBottomBarItems(selected = selected, mist = mist, onSelected = onSelected)
        }
    }
}

@Composable
private fun BottomNavItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    mist: Color,
    onClick: () -> Unit,
    prominent: Boolean,
    modifier: Modifier = Modifier,
) {
    // Selected takes priority over prominent. A selected prominent item is full Gold, an
    // unselected prominent one is Gold at 72% alpha, and all others use mist.
    val tint = when {
        selected -> Gold
        prominent -> Gold.copy(alpha = 0.72f)
        else -> mist
    }
    // clip comes before clickable, so the click ripple stays inside the rounded shape.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Prominent items get a larger chip (60×34 dp instead of 44×30 dp) and a larger icon.
        Box(
            modifier = Modifier
                .size(width = if (prominent) 60.dp else 44.dp, height = if (prominent) 34.dp else 30.dp)
                .clip(RoundedCornerShape(if (prominent) 12.dp else 10.dp))
                .background(
                    when {
                        // These fills reuse Gold's RGB with alphas 0x88, 0x44 and 0x33, so a
                        // selected prominent chip has the strongest fill and an unselected
                        // ordinary item has none.
                        selected && prominent -> Color(0x88C4A035)
                        prominent -> Color(0x44C4A035)
                        selected -> Color(0x33C4A035)
                        else -> Color.Transparent
                    },
                )
                .let {
                    // Only prominent items get an outline: full Gold when selected, half alpha
                    // otherwise. Its 12 dp radius matches the clip.
                    if (prominent) {
                        it.border(
                            1.5.dp,
                            if (selected) Gold else Gold.copy(alpha = 0.5f),
                            RoundedCornerShape(12.dp),
                        )
                    } else it
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(if (prominent) 24.dp else 20.dp),
                tint = tint,
            )
        }
        // maxLines 1 with an ellipsis keeps long labels from wrapping and changing the bar's
        // height.
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = tint,
            fontWeight = if (prominent || selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
