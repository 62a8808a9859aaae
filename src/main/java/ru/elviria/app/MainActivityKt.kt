/*
 * Holds the app's shared look and one link action: a colour palette, light and dark Material3
 * colour schemes and a typography set, a help list, place colour choices, and the enter and exit
 * animations for overlays. openEventLink is the only behaviour here: it reports a statistic
 * through RadarModel and then asks Android to open a link. Top-level vals in a file are
 * initialized in textual order, so the schemes must stay below the colours they use (Paper, Ink,
 * Gold, Alert, MistLight, MistDark). Otherwise those colours would not yet be set when the schemes
 * are built. Nothing here holds mutable state.
 */
package ru.elviria.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private const val SITE_URL = "https://city-radar.example"
private const val TELEGRAM_CHANNEL_URL = "https://t.me/example_channel"
private const val SUPPORT_EMAIL = "support@city-radar.example"
private const val ONBOARD_LAST_STEP = 4
/**
 * Colours are 0xAARRGGBB longs, so the leading FF byte makes Gold, Leaf, Alert and Ink fully
 * opaque; these internal values are also reused inside the schemes below.
 */
internal val Gold = Color(0xFFC4A035)
internal val Leaf = Color(0xFF3D7A4A)
internal val Alert = Color(0xFFC45C45)
internal val Ink = Color(0xFF12161B)
private val Paper = Color(0xFFF4F1EA)
/**
 * The leading F2 alpha byte makes this panel tint about 95% opaque, so content behind it shows
 * faintly; DarkPanel uses the same alpha over a dark base.
 */
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
/**
 * Line tones with alpha 0x33, roughly 20% opacity, one meant for light backgrounds and one for
 * dark.
 */
internal val LineLight = Color(0x331A1F24)
internal val LineDark = Color(0x33FFFFFF)
/**
 * MistLight and MistDark are reused as onSurfaceVariant in LightColors and DarkColors, so changing
 * them also changes that role in the schemes.
 */
internal val MistLight = Color(0xFF5A6168)
internal val MistDark = Color(0xFF9AA7B5)
/**
 * The badge fill is a translucent green (alpha 0x2E, about 18%), while the foreground is fully
 * opaque.
 */
internal val MediaBadgeBg = Color(0x2E4CAF50)
internal val MediaBadgeFg = Color(0xFF2D6B3A)
/**
 * lightColorScheme fills every role not named here with Material3's light defaults, so roles such
 * as tertiary do not come from this palette. Gold is secondary here but primary in DarkColors.
 */
internal val LightColors = lightColorScheme(
    primary = Color(0xFF1F3A45),
    onPrimary = Paper,
    primaryContainer = Color(0xFFD7E4EA),
    onPrimaryContainer = Color(0xFF1F3A45),
    secondary = Gold,
    background = Paper,
    onBackground = Ink,
    surface = Color(0xFFFFFCF7),
    onSurface = Ink,
    surfaceVariant = Color(0xFFE7E1D4),
    onSurfaceVariant = MistLight,
    outline = Color(0xFFB8B0A0),
    error = Alert
)
/**
 * Roles left out here, including primaryContainer and secondary, come from darkColorScheme
 * defaults rather than mirroring LightColors; error is the same Alert colour in both schemes.
 */
internal val DarkColors = darkColorScheme(
    primary = Gold,
    onPrimary = Ink,
    background = Ink,
    onBackground = Color(0xFFE8EDF2),
    surface = Color(0xFF161C22),
    onSurface = Color(0xFFE8EDF2),
    surfaceVariant = Color(0xFF222A33),
    onSurfaceVariant = MistDark,
    outline = Color(0xFF3A4652),
    error = Alert
)
/**
 * Only seven text styles are overridden, and every other Typography slot keeps the Material3
 * default. titleLarge alone uses a serif family, and only the two body styles set a line height:
 * 19 sp over 14 sp text and 16 sp over 12 sp.
 */
internal val RadarTypography = Typography(
    titleLarge = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif
    ),
    titleMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif
    ),
    titleSmall = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 19.sp
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 16.sp
    ),
    labelLarge = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif
    ),
    labelMedium = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif
    )
)

/**
 * Composables below a provider read the provided value, and readers outside any provider get the
 * value of this default lambda. With compositionLocalOf, a change to the provided value recomposes
 * only the readers.
 */
private val LocalCityName = compositionLocalOf { "" }

private const val META_ON_MAP = "\u041d\u0430 \u043a\u0430\u0440\u0442\u0435"

/**
 * Each HelpFaqItem is built from two escaped string literals. List order is kept, so anything
 * iterating this list meets the eight entries in the order written.
 */
private val settingsHelpFaq = listOf(
    HelpFaqItem(
        "\u041a\u0430\u043a \u0441\u043c\u0435\u043d\u0438\u0442\u044c \u0433\u043e\u0440\u043e\u0434?",
        "\u041d\u0430 \u043a\u0430\u0440\u0442\u0435 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0433\u043e\u0440\u043e\u0434\u0430 \u043f\u043e\u0434 \u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043a\u043e\u043c \u00ab\u0413\u043e\u0440\u043e\u0434\u0441\u043a\u043e\u0439 \u043f\u0443\u043b\u044c\u0441\u00bb. \u0415\u0441\u043b\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0433\u043e\u0440\u043e\u0434\u043e\u0432, \u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u0441\u043f\u0438\u0441\u043e\u043a \u2014 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043d\u0443\u0436\u043d\u044b\u0439."
    ),
    HelpFaqItem(
        "\u0427\u0442\u043e \u0437\u043d\u0430\u0447\u0430\u0442 \u043c\u0435\u0442\u043a\u0438 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435?",
        "\u0426\u0432\u0435\u0442\u043d\u044b\u0435 \u0442\u043e\u0447\u043a\u0438 \u2014 \u0430\u043a\u0442\u0438\u0432\u043d\u044b\u0435 \u0441\u043e\u0431\u044b\u0442\u0438\u044f: \u0441\u0432\u0435\u0442, \u0432\u043e\u0434\u0430, \u0434\u043e\u0440\u043e\u0433\u0438, \u0414\u0422\u041f \u0438 \u0434\u0440\u0443\u0433\u0438\u0435 \u0442\u0435\u043c\u044b. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 \u043c\u0435\u0442\u043a\u0443, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043b\u0435\u043d\u0442\u0443."
    ),
    HelpFaqItem(
        "\u041a\u0430\u043a \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f?",
        "\u0412\u043a\u043b\u0430\u0434\u043a\u0430 \u00ab\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f\u00bb: \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u00ab\u041d\u043e\u0432\u043e\u0441\u0442\u0438\u00bb \u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435, \u043f\u0440\u0438\u0441\u044b\u043b\u0430\u0442\u044c \u0432\u0441\u0435 \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u0438 \u0438\u043b\u0438 \u0442\u043e\u043b\u044c\u043a\u043e \u0442\u0435, \u0447\u0442\u043e \u043e\u0442\u043c\u0435\u0447\u0435\u043d\u044b \u043d\u0430 \u043a\u0430\u0440\u0442\u0435. \u0422\u0430\u043c \u0436\u0435 \u2014 \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0438, \u0434\u043e\u0440\u043e\u0433\u0438, \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u044b, \u043f\u043e\u0433\u043e\u0434\u0430 \u0438 \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u044f \u043e\u0431 \u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438."
    ),
    HelpFaqItem(
        "\u0427\u0442\u043e \u0442\u0430\u043a\u043e\u0435 \u00ab\u0420\u044f\u0434\u043e\u043c\u00bb?",
        "\u0424\u0438\u043b\u044c\u0442\u0440 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435 \u0438 \u0441\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u043a\u0430 \u0432 \u00ab\u041f\u0443\u043b\u044c\u0441\u0435\u00bb \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e\u0442 \u0441\u043e\u0431\u044b\u0442\u0438\u044f \u0431\u043b\u0438\u0436\u0435 \u043a \u0432\u0430\u043c. \u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0433\u0435\u043e\u043b\u043e\u043a\u0430\u0446\u0438\u044e \u0438\u043b\u0438 \u0443\u043a\u0430\u0436\u0438\u0442\u0435 \u0442\u043e\u0447\u043a\u0443 \u0442\u0430\u043f\u043e\u043c \u043f\u043e \u043a\u0430\u0440\u0442\u0435."
    ),
    HelpFaqItem(
        "\u041e\u0442\u043a\u0443\u0434\u0430 \u0431\u0435\u0440\u0443\u0442\u0441\u044f \u043d\u043e\u0432\u043e\u0441\u0442\u0438?",
        "\u0418\u0437 \u043e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u044b\u0445 \u0433\u043e\u0440\u043e\u0434\u0441\u043a\u0438\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432 \u0438 \u043e\u0442 \u0436\u0438\u0442\u0435\u043b\u0435\u0439 (\u043f\u043e\u043c\u0435\u0442\u043a\u0430 \u00ab\u041e\u0442 \u0436\u0438\u0442\u0435\u043b\u044f\u00bb). \u0421\u043f\u0438\u0441\u043e\u043a \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432 \u0432\u0430\u0448\u0435\u0433\u043e \u0433\u043e\u0440\u043e\u0434\u0430 \u2014 \u0432 \u043c\u0435\u043d\u044e \u043a\u0430\u0440\u0442\u044b, \u043f\u0443\u043d\u043a\u0442 \u00ab\u041e \u0433\u043e\u0440\u043e\u0434\u0435\u00bb."
    ),
    HelpFaqItem(
        "\u0427\u0442\u043e \u0437\u043d\u0430\u0447\u0438\u0442 \u00ab\u043d\u043e\u0432\u043e\u0435\u00bb?",
        "\u0421\u043e\u0431\u044b\u0442\u0438\u0435, \u043a\u043e\u0442\u043e\u0440\u043e\u0435 \u0432\u044b \u0435\u0449\u0451 \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u043b\u0438. \u0412 \u0444\u0438\u043b\u044c\u0442\u0440\u0430\u0445 \u043a\u0430\u0440\u0442\u044b \u043c\u043e\u0436\u043d\u043e \u043d\u0430\u0436\u0430\u0442\u044c \u00ab\u041e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u0432\u0441\u0451 \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u043c\u00bb, \u0447\u0442\u043e\u0431\u044b \u0441\u043d\u044f\u0442\u044c \u043c\u0435\u0442\u043a\u0438 \u0441\u043e \u0432\u0441\u0435\u0445 \u043a\u0430\u0440\u0442\u043e\u0447\u0435\u043a."
    ),
    HelpFaqItem(
        "\u0417\u0430\u0447\u0435\u043c \u0442\u0438\u0445\u0438\u0435 \u0447\u0430\u0441\u044b?",
        "\u0412 \u044d\u0442\u043e\u0442 \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u043f\u0443\u0448\u0438 \u043d\u0435 \u043f\u0440\u0438\u0445\u043e\u0434\u044f\u0442 \u2014 \u0443\u0434\u043e\u0431\u043d\u043e \u043d\u043e\u0447\u044c\u044e. \u0412\u0440\u0435\u043c\u044f \u0437\u0430\u0434\u0430\u0451\u0442\u0441\u044f \u0432 \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445."
    ),
    HelpFaqItem(
        "\u041a\u0442\u043e \u0434\u0435\u043b\u0430\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435?",
        "\u00ab\u0413\u043e\u0440\u043e\u0434\u0441\u043a\u043e\u0439 \u043f\u0443\u043b\u044c\u0441\u00bb \u2014 \u043d\u0435\u0437\u0430\u0432\u0438\u0441\u0438\u043c\u044b\u0439 \u0441\u0435\u0440\u0432\u0438\u0441 \u0433\u043e\u0440\u043e\u0434\u0441\u043a\u0438\u0445 \u043d\u043e\u0432\u043e\u0441\u0442\u0435\u0439 \u0438 \u043a\u0430\u0440\u0442\u044b \u0441\u043e\u0431\u044b\u0442\u0438\u0439. \u0421\u0430\u0439\u0442 city-radar.example, \u043a\u0430\u043d\u0430\u043b \u0432 Telegram @example_channel."
    )
)

/**
 * Reports the open through model.trackAppStat with the event id, kind and url, then sends an
 * ACTION_VIEW intent for the url.
 */
internal fun openEventLink(context: Context, model: RadarModel, eventId: Int, url: String, kind: String) {
    // A blank url, for example "  ", returns here before tracking, so no statistic is recorded and
    // no intent is sent.
    if (url.isBlank()) return
    // Tracking runs before the launch, so the statistic is recorded even when no activity can
    // handle the link.
    model.trackAppStat(eventId, kind, url)
    // A missing handler for the link is ignored.
    runCatching {
        // Uri.parse does not validate its input, so a malformed url still reaches startActivity,
        // and whatever that throws is swallowed by the surrounding runCatching.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * Each pair is a #RRGGBB hex string with no alpha, followed by its display label; the first entry
 * has the same RGB as Gold.
 */
internal val PlaceColorChoices = listOf(
    "#C4A035" to "Золото",
    "#2F6BFF" to "Синий",
    "#2E7D32" to "Зелёный",
    "#E85D4C" to "Красный",
    "#7B1FA2" to "Фиолетовый"
)

/**
 * The fade and the slide run together for 240 ms with FastOutSlowInEasing. The slide lambda
 * receives the full height and starts the content that fraction lower. For example, a 600 px
 * overlay begins 600 / 12 = 50 px below its resting place and rises as it fades in.
 */
internal fun overlayEnter(): EnterTransition =
    fadeIn(tween(240, easing = FastOutSlowInEasing)) +
        slideInVertically(tween(240, easing = FastOutSlowInEasing)) { it / 12 }

/**
 * Exit is shorter at 170 ms and passes no easing, so tween's default curve applies. The overlay
 * drifts down by an integer sixteenth of its height while fading out: 600 / 16 gives 37 px after
 * truncation. Each call builds a new transition object.
 */
internal fun overlayExit(): ExitTransition =
    fadeOut(tween(170)) +
        slideOutVertically(tween(170)) { it / 16 }
