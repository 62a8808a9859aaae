/*
 * Holds the app's shared look and one link action: a colour palette, light and dark Material3
 * colour schemes and a typography set, a help list, place colour choices, and the enter and exit
 * animations for overlays. openEventLink reports a statistic through RadarModel and then asks
 * Android to open a link. Top-level vals in a file are initialized in textual order, so the
 * schemes must stay below the colours they use (Paper, Ink, Gold, Alert, MistLight, MistDark).
 * Otherwise those colours would not yet be set when the schemes are built. The palette holds no
 * mutable state.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.material.icons.filled.KeyboardArrowRight
import kotlin.math.abs
import android.content.ComponentName
import android.provider.Settings
import android.os.Build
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.OffsetDateTime
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material3.OutlinedButton
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import org.maplibre.android.geometry.LatLng
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.vector.ImageVector
import android.widget.Toast
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import kotlinx.coroutines.launch
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Switch
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Satellite
import androidx.compose.material.icons.filled.Search
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import java.io.File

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
internal val PaperPanel = Color(0xF2FFFCF7)
internal val DarkPanel = Color(0xF2161C22)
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
/** Amber marks favourites and picker actions; Sos is the red of closing a support ticket. */
internal val Amber = Color(0xFFF5C35D)
internal val Sos = Color(0xFFE85D4C)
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

/** The hex strings of PlaceColorChoices, in the same order, for the place dialog's swatches. */
internal val PALETTE_COLORS = PlaceColorChoices.map { it.first }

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

/*
 * Home screen pieces for a city radar app: a theme-aware banner for hazard alerts, a helper that
 * turns ISO timestamps into relative-age text, a filter that sorts event notes into weather or not
 * by keywords, and the top-level screen. RadarScreen reads theme, scale and city name from
 * RadarModel's flows and passes them down through composition locals, so all descendant
 * composables are drawn at the chosen scale. SupportHub switches between the support home, chat
 * and FAQ screens using one remembered string.
 */

/*
 * Border colour for an inactive banner in light theme; active banners use a fixed translucent
 * white instead.
 */
/*
 * Muted foreground for inactive banners in light theme; MistDark plays the same role in dark
 * theme.
 */
// Notes about planets, asteroids or orbits are never treated as weather.
private fun isWeatherCommunityNote(event: EventItem): Boolean {
    // Expired notes are rejected before any text is checked.
    if (event.expired) return false
    // Title and summary are joined and lowercased once, so every keyword check below is
    // case-insensitive.
    val combined = "${event.title} ${event.summary}".lowercase()
    val planetaryNeighborhood = combined.contains("планет") ||
        combined.contains("астероид") ||
        combined.contains("орбит")
    if (planetaryNeighborhood) return false
    // A note counts if its category starts with the weather prefix, its icon is "weather", or its
    // label mentions weather. It also counts if its label contains the given agency keyword and
    // the text mentions snow, frost, wind, ice or a blizzard.
    return event.category.startsWith("city.weather") ||
        event.icon == "weather" ||
        event.categoryLabel.contains("погод", ignoreCase = true) ||
        (
            event.categoryLabel.contains("мчс", ignoreCase = true) &&
                (combined.contains("снег") || combined.contains("мороз") || combined.contains("ветер") || combined.contains("голол") || combined.contains("метел"))
            )
}

fun hoursAgoLabel(iso: String): String {
    if (iso.isBlank()) return ""
    // Any parse failure, for example a string with no offset, returns an empty label rather than
    // throwing.
    return try {
        val start = OffsetDateTime.parse(iso).toInstant()
        // Elapsed seconds are clamped at zero, so a timestamp in the future reads as one minute
        // ago, not a negative age.
        val seconds = ((System.currentTimeMillis() - start.toEpochMilli()) / 1000).coerceAtLeast(0)
        when {
            // Under an hour shows minutes with a floor of one, so 90 s gives 1 minute. Under 48
            // hours (172800 s) shows whole hours, so 9000 s gives 2 hours. Past that it shows
            // days, so 180000 s gives 2 days.
            seconds < 3600 -> "${(seconds / 60).coerceAtLeast(1)} мин назад"
            seconds < 172800 -> "${seconds / 3600} ч назад"
            else -> "${seconds / 86400} дн. назад"
        }
    } catch (_: Exception) {
        ""
    }
}

@Composable
fun HazardAlertBanner(
    item: HazardAlertItem,
    isDark: Boolean,
    onClick: () -> Unit,
) {
    val isLive = item.active
    val isCity = item.scope == "city"
    // An inactive alert is always muted, whatever its scope; only a live alert is red, and
    // city-wide ones are brighter than nearby ones.
    val bg = when {
        !isLive -> if (isDark) Color(0x66222A33) else Color(0x66D7D0C4)
        isCity -> Color(0xE6B33A2B)
        else -> Color(0xCC8A3A28)
    }
    val fg = when {
        !isLive -> if (isDark) MistDark else MistLight
        else -> Color(0xFFFFF6F0)
    }
    // An inactive alert shows when it ended if that is known; otherwise it falls back to the start
    // time, even though it is no longer live.
    val timeLabel = when {
        !isLive && item.endedAt.isNotBlank() -> "снято ${formatTime(item.endedAt)}"
        item.startedAt.isNotBlank() -> "с ${formatTime(item.startedAt)}"
        else -> ""
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = bg,
        border = BorderStroke(
            1.dp,
            if (isLive) Color(0x55FFFFFF) else if (isDark) LineDark else LineLight,
        ),
    ) {
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 11.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_warning),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = fg,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The heading comes from the same active and scope flags as the colours, so
                    // text and colour always agree.
                    Text(
                        text = if (item.active) if (item.scope == "city") "ЧП В ГОРОДЕ" else "ОПАСНОСТЬ РЯДОМ" else "ЧП НЕДАВНО",
                        color = fg,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                    )
                    if (timeLabel.isNotBlank()) {
                        Text(
                            text = timeLabel,
                            color = fg.copy(alpha = 0.75f),
                            fontSize = 9.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                Text(
                    text = item.title.take(120),
                    color = fg,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun RadarScreen(model: RadarModel = viewModel()) {
    val isDark by model.darkTheme.collectAsState()
    val appScale by model.uiScale.collectAsState()
    val baseDensity = LocalDensity.current
    val cityName by model.cityName.collectAsState()
    // The whole UI is scaled by the user's chosen factor.
    CompositionLocalProvider(
        LocalCityName provides cityName,
        LocalDensity provides Density(baseDensity.density * appScale, baseDensity.fontScale),
    ) {
        RadarScreenContent(isDark = isDark, model = model)
    }
}

@Composable
fun SupportHub(model: RadarModel, onBack: () -> Unit) {
    // The current sub-screen is kept as a string; any value other than "chat" or "faq" shows the
    // hub home.
    var hubScreen by remember { mutableStateOf("hub") }
    when (hubScreen) {
        "chat" -> {
            SupportChat(model) { hubScreen = "hub" }
        }
        "faq" -> {
            // The FAQ screen gets two exits, back to the hub and out of support altogether, while
            // chat can only return to the hub.
            SupportFaqScreen(model, { hubScreen = "hub" }, onBack)
        }
        else -> {
            SupportHubHome(model, onBack, { hubScreen = "chat" }, { hubScreen = "faq" })
        }
    }
}

/*
 * Draws a full-screen, scrollable FAQ page whose colours follow the model's dark-theme flag. A
 * header row holds back and close buttons, then SettingsHelpBlock shows the help items. Navigation
 * is left to the caller's two callbacks.
 */

/*
 * The F2 alpha byte keeps both panel colours slightly translucent, and the 33 alpha on the line
 * colours keeps separators faint.
 */
@Composable
private fun SupportFaqScreen(
    model: RadarModel,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Collecting the state flow makes a theme switch recompose the screen with the other palette.
    val dark by model.darkTheme.collectAsState()
    val panelColor = if (dark) DarkPanel else PaperPanel
    val lineColor = if (dark) LineDark else LineLight
    val textColor = if (dark) Color(0xFFE8EDF2) else Ink
    val mutedColor = if (dark) MistDark else MistLight

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { supportBackIcon(textColor) }
            // Weight 1f gives the title the leftover width, which pushes the close button to the
            // right edge.
            Text("Частые вопросы", Modifier.weight(1f), color = textColor, style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = onClose) { supportCloseIcon(mutedColor) }
        }
        // The block gets the same theme colours as the header so the page stays consistent.
        SettingsHelpBlock(settingsHelpFaq, panelColor, lineColor, textColor, mutedColor)
    }
}

/*
 * Draws the support screen in two modes held in local state: a "list" of the user's support chats
 * and a "chat" view of the selected conversation. All data comes from flows on RadarModel, and
 * every user action is handed back to the model: creating a ticket, selecting a chat, sending and
 * ending a chat. While the screen is started, supportRefreshOnStart fetches at once and then every
 * 4 seconds: the open chat on the chat page, the list otherwise. The shared colour constants are
 * chosen per theme.
 */

/*
 * Colours are ARGB longs, so the top byte is alpha; Ink and Gold are fully opaque.
 */
/*
 * The F2 alpha makes the panels about 95% opaque, so a little of the background shows through the
 * chat rows and bubbles.
 */
/*
 * The 0x33 alpha is 51 of 255, so row and system-line borders are drawn at about 20% opacity in
 * either theme.
 */

/*
 * Support-chat screen: collects the model's support flows, keeps the screen's
 * local state, and lays out the chat list, the message field, the send button
 * and the close dialog.
 */
@Composable
private fun SupportChat(model: RadarModel, onClose: () -> Unit) {
    // Each collected flow triggers recomposition when it changes, so every derived value below is
    // recomputed from the latest model state.
    val isDarkTheme by model.darkTheme.collectAsState()
    val supportEmail by model.supportEmail.collectAsState()
    val supportHint by model.supportHint.collectAsState()
    val supportLines by model.supportLines.collectAsState()
    val supportChats by model.supportChats.collectAsState()
    val supportStatus by model.supportStatus.collectAsState()
    val supportFocus by model.supportFocus.collectAsState()
    val supportBusy by model.supportBusy.collectAsState()
    // The four palette values are picked once per composition from the theme flag, and every
    // widget below reads them instead of MaterialTheme colours.
    val panel = if (isDarkTheme) DarkPanel else PaperPanel
    val line = if (isDarkTheme) LineDark else LineLight
    val mist = if (isDarkTheme) MistDark else MistLight
    val ink = if (isDarkTheme) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    // These values live in remember, so they survive recomposition but are reset whenever the
    // composable leaves the composition; mode only ever holds "list" or "chat".
    var draft by remember { mutableStateOf("") }
    // The page ("list" or "chat"), the ticket open in it and the close question are handed to the
    // support helpers below (syncSupportFocus, supportRefreshOnStart, supportCloseConfirmButton…).
    val page = remember { mutableStateOf("list") }
    var mode by page
    val ticketId = remember { mutableIntStateOf(0) }
    val closeAsk = remember { mutableStateOf(false) }
    var confirmClose by closeAsk
    val scroll = rememberLazyListState()
    // Any open or pending chat in the list hides the create-ticket button, so the user is steered
    // into the existing chat rather than opening a second one.
    val hasChat = supportChats.any { it.status == "open" || it.status == "pending" }
    // The message field and the end-chat button depend on this value; any other status value
    // leaves the chat read-only.
    val canWrite = supportStatus == "open" || supportStatus == "pending"

    // A ticket id above zero (a ticket just created) opens it in chat mode; zero, the value on
    // open, leaves the list.
    syncSupportFocus(model, rememberUpdatedState(supportFocus), ticketId, page)

    val lifecycle = LocalLifecycleOwner.current
    // Polls while the screen is at least started: the open ticket in chat mode, the list of chats
    // otherwise.
    supportRefreshOnStart(lifecycle, model, page, ticketId)
    // Keyed on both the line count and the mode, so the list scrolls to the end when a new line
    // arrives and when the chat view is first shown; with 5 lines it scrolls to index 4.
    scrollSupportToLast(scroll, page, rememberUpdatedState(supportLines))

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().imePadding().padding(12.dp, 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back only switches the local mode to the list; the chat selected in the model is
            // left unchanged.
            if (mode == "chat") IconButton({ mode = "list" }) {
                supportBackIcon(ink)
            }
            Text(if (mode == "chat") "Чат Поддержки" else "Поддержка", Modifier.weight(1f), ink, style = MaterialTheme.typography.titleLarge)
            IconButton(onClose) {
                supportCloseIcon(mist)
            }
        }

        if (mode == "list") {
            Text(
                supportEmail,
                Modifier.clickable {
                    // Wrapped in runCatching so that a device with no app for mailto links does
                    // not crash on ActivityNotFoundException. NEW_TASK lets the intent start from
                    // a context that may not be an Activity.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$supportEmail")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                },
                Gold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Сначала создайте обращение. В списке появится чат поддержки.",
                Modifier.padding(top = 2.dp, bottom = 8.dp),
                mist,
                style = MaterialTheme.typography.bodySmall,
            )
            // The button is disabled while supportBusy is true, and CreateTicketLabel gets the same
            // flag, so a ticket cannot be submitted twice while a request is running.
            if (!hasChat)
                Button(
                    onClick = { model.createSupportTicket() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !supportBusy,
                    colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Color(0xFF1C1608)),
                ) {
                    CreateTicketLabel(supportBusy)
                }
            // The hint is shown in both modes; in chat mode it is hidden while the status is
            // pending.
            if (supportHint.isNotBlank())
                Text(
                    supportHint,
                    Modifier.padding(top = 8.dp),
                    Gold,
                    style = MaterialTheme.typography.bodySmall,
                )
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The placeholder is the only item when there are no chats, so the list never
                // renders completely empty.
                if (supportChats.isEmpty())
                    item {
                        Text(
                            "Создайте обращение, и оно появится здесь. Нажмите на чат, чтобы открыть переписку.",
                            Modifier.fillMaxWidth().padding(20.dp),
                            mist,
                            textAlign = TextAlign.Center,
                        )
                    }
                // Rows are built by index over the current snapshot of supportChats, in the order
                // the model supplies.
                items(supportChats.size) { index ->
                    val c = supportChats[index]
                    Row(
                        Modifier.fillMaxWidth()
                            .border(BorderStroke(1.dp, line), RoundedCornerShape(18.dp))
                            .background(panel, RoundedCornerShape(18.dp))
                            .clickable {
                                // Selecting a chat tells the model which conversation to load.
                                // The screen's ticket id makes the polling follow it.
                                model.selectSupportChat(c)
                                ticketId.intValue = c.id
                                mode = "chat"
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                supportStatusTitle(c.status) + " · №${c.id}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = ink,
                            )
                            Text(c.title, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis, color = mist)
                        }
                        OpenIcon(mist)
                    }
                }
            }
        } else {
            // While pending, the searching row below already explains the state, so the hint is
            // left out to avoid two banners.
            if (supportHint.isNotBlank() && supportStatus != "pending") {
                Text(
                    supportHint, Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    color = Gold, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
                )
            }
            // System lines don't count as conversation messages.
            val hasMessages = supportLines.any { !it.system }
            Column(Modifier.weight(1f).fillMaxWidth()) {
                if (supportStatus == "pending") {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    ) {
                        // With no real messages yet, the spinner (22 dp) and the titleMedium text
                        // act as the main content. Once messages exist they shrink to 16 dp and
                        // bodyMedium, so the chat stays the focus.
                        CircularProgressIndicator(
                            Modifier.size(if (hasMessages) 16.dp else 22.dp),
                            color = Gold, strokeWidth = 2.dp,
                        )
                        Text(
                            "Ищем агента",
                            color = if (hasMessages) mist else ink,
                            style = if (hasMessages) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleMedium,
                        )
                    }
                    if (!hasMessages)
                        Text(
                            "Напишите здесь. Ответ придёт, когда агент примет обращение.",
                            Modifier.fillMaxWidth().padding(12.dp, 4.dp),
                            color = mist, textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                } else if (canWrite && !hasMessages) {
                    Text(
                        "Напишите здесь. Агент ответит в этот чат.",
                        Modifier.fillMaxWidth().padding(12.dp, 8.dp),
                        color = mist, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = scroll, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The extra leading item appears only in a writable chat with no non-system
                    // lines, alongside any system lines below it.
                    val showEmpty = !hasMessages && (supportStatus == "open" || supportStatus == "pending")
                    if (showEmpty)
                        item {
                            Text(
                                "Чат создан. Ответ примет ближайший агент.",
                                Modifier.fillMaxWidth().padding(12.dp, 8.dp),
                                mist,
                                textAlign = TextAlign.Center,
                            )
                        }
                    items(supportLines) { m ->
                        val isMe = m.mine
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
                        ) {
                            val bubble = if (isMe) Gold else panel
                            val txt = when {
                                isMe -> Color(0xFF10201C)
                                else -> ink
                            }
                            // System lines skip the bubble and are centred at full width with a
                            // border, and their timestamp is centred to match.
                            if (m.system) {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                                    Text(
                                        m.text,
                                        Modifier.fillMaxWidth()
                                            .border(BorderStroke(1.dp, line), RoundedCornerShape(14.dp))
                                            .padding(horizontal = 14.dp, vertical = 8.dp),
                                        mist,
                                        style = MaterialTheme.typography.bodySmall,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                                Text(
                                    formatTime(m.time),
                                    Modifier.fillMaxWidth().padding(top = 2.dp),
                                    mist,
                                    style = MaterialTheme.typography.labelSmall,
                                    textAlign = TextAlign.Center,
                                )
                            } else {
                                // Bubbles are capped at 300 dp wide, so long messages wrap instead
                                // of stretching across the screen.
                                Text(
                                    m.text, Modifier.widthIn(max = 300.dp).background(bubble, RoundedCornerShape(14.dp)).padding(12.dp, 8.dp),
                                    color = txt,
                                )
                                Text(
                                    formatTime(m.time),
                                    Modifier.padding(top = 2.dp),
                                    mist,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
            }
            // The input row and the end-chat button exist only when canWrite is true, so closed
            // chats are read-only.
            if (canWrite) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        draft,
                        { draft = it.take(2000) },
                        Modifier.weight(1f),
                        placeholder = {
                            Text(
                                "Сообщение…",
                                color = mist,
                            )
                        },
                        maxLines = 4,
                    )
                    Button(
                        {
                            // The draft is handed to the model first, then cleared; the server's
                            // reply brings the thread with the sent message.
                            model.sendSupport(ticketId.intValue, draft)
                            draft = ""
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Color(0xFF1C1608)),
                    ) {
                        Text("→")
                    }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // Ending a chat needs a second step: this only raises the dialog flag.
                    TextButton({ confirmClose = true }) {
                        Text("Завершить чат", color = mist, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }

        // Confirming hides the dialog and tells the model to close the ticket; the server's reply
        // brings the closed status. Dismissing or tapping outside only hides the dialog.
        if (confirmClose) AlertDialog(
            onDismissRequest = { confirmClose = false },
            confirmButton = { supportCloseConfirmButton(model, closeAsk, ticketId) },
            dismissButton = { TextButton({ confirmClose = false }) { supportCancelLabel(mist) } },
            title = { Text("Завершить чат поддержки?", color = ink) },
            text = { Text("Переписка будет закрыта. Дальше вы сможете создать новый тикет или продолжить в этом же чате.", color = mist) },
            shape = RoundedCornerShape(20.dp),
            containerColor = panel,
        )
    }
}

/*
 * Shows a five-step onboarding screen: a header with a step counter and a close button, a centered
 * card whose icon, title and text depend on the step, and a bottom button that advances the steps.
 * The caller owns the step number and the skip and next actions, and the card only renders what it
 * is given. City state comes from StateFlows on RadarModel, so picking a city here updates the
 * model, and the card recomposes to show the result. On step 1, the city can be found from device
 * location after a permission check, or chosen from a picker dialog that is controlled by a
 * remembered local flag.
 */

/*
 * Ink is the text and icon colour in light mode; in dark mode a fixed light grey is used instead.
 */
/*
 * The leading F2 byte is the alpha, so both panel colours are slightly translucent.
 */
/*
 * These have a low alpha of 0x33 and are only used as the thin card border.
 */
/*
 * Mist colours are for secondary text: the step counter and the location status line.
 */

@Composable
internal fun OnboardingOverlay(
    model: RadarModel,
    step: Int,
    dark: Boolean,
    onNext: () -> Unit,
    onSkip: () -> Unit
) {
    // Each palette pair is resolved once from the dark flag and then used for every element below.
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val textColor = if (dark) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    val cities by model.cities.collectAsState()
    val selectedSlug by model.citySlug.collectAsState()
    // Subscribed so the overlay recomposes when the city name changes.
    model.cityName.collectAsState()
    val pinnedCities by model.pinnedCities.collectAsState()
    // This state drives both whether the location button is enabled and which status line is shown
    // under it.
    val locateState = OnboardCityLocateState.of(model.onboardCityLocate.collectAsState().value)

    // The flag is only set back to false by the dialog's dismiss callback, so the picker stays
    // open after a city is selected unless the dialog dismisses itself.
    val showCityPicker = remember { mutableStateOf(false) }

    // Any granted entry counts as success, so approving coarse location alone still leads to
    // locating. Refusing both permissions reports an error through the model's onboarding state
    // rather than through this composable.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.any { it }) {
            model.locateAndSelectNearestCity()
        } else {
            model.reportOnboardCityError("Нужен доступ к геолокации")
        }
    }

    // Asks for location permission first if neither fine nor coarse access is granted.
    val requestLocate: () -> Unit = remember(context, model, locationPermissionLauncher) {
        {
            // Either permission alone is enough to skip the prompt, which matches the launcher
            // callback's rule that any grant is sufficient.
            val fineGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            val coarseGranted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (!fineGranted && !coarseGranted) {
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            } else {
                model.locateAndSelectNearestCity()
            }
        }
    }

    // The tips fill steps 2 to 4 in order; the step number minus 2 gives the index into this list.
    val tips = listOf(
        Triple(
            Icons.Outlined.Layers,
            "Слои карты",
            "Автобусы и районы включаются кнопками над картой. Скрывайте лишнее — оставляйте важное."
        ),
        Triple(
            Icons.Default.WbCloudy,
            "Погода",
            "Температура в шапке. Если есть предупреждение — золотая рамка. Нажмите, чтобы прочитать."
        ),
        Triple(
            Icons.Default.Notifications,
            "Уведомления",
            "Долгий тап по карте — «моё место». Во вкладке «Уведомления» — радиус и что присылать. " +
                if (isMiui()) "На Xiaomi разрешите автозапуск — иначе пуши могут не приходить." else ""
        )
    )
    // Clamping keeps the counter and the tip index in range; for example, step 7 becomes 4, which
    // selects the third tip, and step -1 becomes 0.
    val current = step.coerceIn(0, ONBOARD_LAST_STEP)
    // Steps 0 and 1 have fixed content, and every later step takes its content from the tips list.
    val (icon, title, body) = when (current) {
        0 -> Triple(
            Icons.Outlined.Explore,
            "Добро пожаловать",
            "Городской пульс — карта и лента новостей вашего города: дороги, погода, транспорт. Всё собрано в одном месте, спокойно и по делу."
        )
        1 -> Triple(
            Icons.Default.MyLocation,
            "Ваш город",
            "Покажем карту и новости того города, где вы сейчас. Можно определить по геолокации или выбрать из списка."
        )
        else -> tips[current - 2]
    }

    // The dialog is composed before the Surface, but as a dialog it appears above the whole
    // screen.
    if (isCityPickerShown(showCityPicker)) {
        CityPickerDialog(
            model.citiesOrdered(),
            selectedSlug,
            pinnedCities,
            { slug ->
                model.selectCity(slug)
                // The name is looked up in the city list captured at this recomposition, and the
                // slug itself is shown if no city matches.
                val name = cities.find { it.slug == slug }?.name ?: slug
                model.reportOnboardCityDone(name)
            },
            { slug -> model.togglePinCity(slug) },
            { setCityPickerShown(showCityPicker, false) },
            dark
        )
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(panel)
                    .padding(start = 10.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The counter is one-based, so the clamped value from 0 to 4 is shown as "1 из 5"
                // to "5 из 5".
                Text(
                    "Шаг ${current + 1} из 5",
                    color = mist,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                    maxLines = 1
                )
                // Closing calls the caller's skip action; this component does not change the step
                // or hide itself.
                IconButton(onClick = onSkip, modifier = Modifier.size(44.dp)) {
                    Icon(Icons.Default.Close, "Закрыть", tint = textColor, modifier = Modifier.size(20.dp))
                }
            }

            // The weight gives the card all the height left between the header and the footer, and
            // the card is centered within that space.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(panel, RoundedCornerShape(3.dp))
                        .border(1.dp, line, RoundedCornerShape(3.dp))
                        .padding(14.dp)
                ) {
                    Icon(icon, null, tint = textColor, modifier = Modifier.size(28.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = textColor)
                    Spacer(Modifier.height(6.dp))
                    Text(body, fontSize = 13.sp, lineHeight = 20.sp, color = textColor)
                    // The city controls and the status line appear only on the city step.
                    if (current == 1) {
                        Spacer(Modifier.height(10.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The button is disabled while locating so that another permission
                            // check or location request cannot start before the current one
                            // finishes.
                            OnboardingChoiceButton(
                                "Моё местоположение", Icons.Default.MyLocation, accent = true, dark = dark,
                                enabled = locateState != OnboardCityLocateState.Locating,
                                onClick = requestLocate,
                            )
                            OnboardingChoiceButton("Из списка", Icons.Default.Search, false, dark, true) {
                                setCityPickerShown(showCityPicker, true)
                            }
                        }
                        // Any state not listed here maps to null, and then the status line is left
                        // out entirely.
                        val statusText = when (val state = locateState) {
                            OnboardCityLocateState.Locating -> "Определяем город…"
                            is OnboardCityLocateState.Error -> state.message
                            is OnboardCityLocateState.Done -> "Выбран: ${state.cityName}"
                            else -> null
                        }
                        if (statusText != null) {
                            Spacer(Modifier.height(6.dp))
                            Text(statusText, color = mist, fontSize = 11.sp)
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.End
            ) {
                // The label changes to "Готово" on the last step, but the same onNext callback
                // runs either way, so the caller decides what finishing means.
                Button(onClick = onNext) {
                    Text(if (current >= ONBOARD_LAST_STEP) "Готово" else "Далее", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Reads the picker's visibility flag from the given state holder.
 */
private fun isCityPickerShown(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * Sets the picker's visibility flag in the given state holder, which recomposes any reader of that
 * state.
 */
private fun setCityPickerShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/*
 * Draws the main map screen: a city map with event markers, a header bar, a status pill, a filter
 * row, a "pulse" feed sheet, bottom sheets for a selected event or place, and several dialogs.
 * Almost all data comes from RadarModel flows collected as Compose state, so any flow change
 * recomposes the screen. User actions are written back through model methods such as select,
 * setShowBus and refresh. Purely visual state, like which sheet or dialog is open, lives in
 * remembered local variables, and several handlers close one sheet before opening another so only
 * one bottom panel shows at a time. On each resume, and on each city change, the model is asked to
 * refresh.
 */

/*
 * Shared palette. The panel, line and muted colours are chosen per theme from these pairs further
 * down, so the light and dark variants must stay paired.
 */

/**
 * Screen body. When interactive is false, a transparent overlay swallows all taps on the map and
 * its panels. The three open callbacks are fired by the overflow menu's settings, profile and
 * support items.
 */
@Composable
internal fun MapTab(
    model: RadarModel,
    modifier: Modifier,
    interactive: Boolean = true,
    onOpenSettings: () -> Unit = {},
    onOpenProfile: () -> Unit = {},
    onOpenSupport: () -> Unit = {},
) {
    // Each collected flow is read during composition, so a new value from any of them recomposes
    // this whole function.
    val status by model.status.collectAsState()
    val progress by model.progress.collectAsState()
    val places by model.places.collectAsState()
    val style by model.styleFile.collectAsState()
    val selected by model.selected.collectAsState()
    val weather by model.weather.collectAsState()
    val chip by model.chip.collectAsState()
    val showBus by model.showBus.collectAsState()
    val hiddenRoutes by model.hiddenRoutes.collectAsState()
    val hiddenDistricts by model.hiddenDistricts.collectAsState()
    val showAreas by model.showAreas.collectAsState()
    val showNewsAreas by model.showNewsAreas.collectAsState()
    val roadMarkStyle by model.roadMarkStyle.collectAsState()
    val sortNear by model.sortNear.collectAsState()
    val userHere by model.userHere.collectAsState()
    val userFly by model.userFly.collectAsState()
    val seenIds by model.seenIds.collectAsState()
    val districts by model.districtsJson.collectAsState()
    val transitJson by model.transitJson.collectAsState()
    val darkTheme by model.darkTheme.collectAsState()
    val hideViewed by model.hideViewed.collectAsState()
    val events by model.events.collectAsState()
    val hiddenIds by model.hiddenIds.collectAsState()
    val cityName by model.cityName.collectAsState()
    val cities by model.cities.collectAsState()
    val citySlug by model.citySlug.collectAsState()
    val cityCenter by model.cityCenter.collectAsState()
    val cityBbox by model.cityBbox.collectAsState()
    // The lambda takes no arguments and reads the model directly, so only the listed keys cause a
    // recompute; an input missing from the keys would leave the list stale until some listed key
    // changes.
    val filtered = remember(events, citySlug, chip, hideViewed, hiddenIds, seenIds, sortNear, userHere, places) {
        model.filteredEvents()
    }
    // The selected feed tab only narrows the list shown in the pulse sheet; the map, the nearest
    // chip and the pulse chip count all use the unnarrowed filtered list.
    val feedTab by model.feedTab.collectAsState()
    // Tab 1 keeps only citizen reports, tab 2 only the other sources.
    val feed = when (feedTab) {
        1 -> filtered.filter { it.fromCitizen }
        2 -> filtered.filter { !it.fromCitizen }
        else -> filtered
    }
    // A non-null point opens PlaceDialog for saving a new place there; clearing it closes the
    // dialog.
    val pendingPoint = remember { mutableStateOf<LatLng?>(null) }
    var pickedLatLng by pendingPoint
    val cityPickerOpen = remember { mutableStateOf(false) }
    var showCityPicker by cityPickerOpen
    val filtersOpen = remember { mutableStateOf(false) }
    var showFilters by filtersOpen
    val listOpen = remember { mutableStateOf(false) }
    var showPulse by listOpen
    // Base height of the pulse sheet; the sheet doubles it when expanded, and the locate button
    // offset is derived from it.
    val feedHeight = remember { mutableStateOf(240.dp) }
    var pulseHeight by feedHeight
    // Passed to CityMap; only its changes matter here, since the locate button just increments it
    // on every tap.
    var locateTick by remember { mutableIntStateOf(0) }
    val detailExpanded = remember { mutableStateOf(false) }
    var showDetails by detailExpanded
    val overflowOpen = remember { mutableStateOf(false) }
    val cityInfoOpen = remember { mutableStateOf(false) }
    var showCityInfo by cityInfoOpen
    val weatherOpen = remember { mutableStateOf(false) }
    var showWeatherAlerts by weatherOpen
    val hazardsOpen = remember { mutableStateOf(false) }
    var showHazards by hazardsOpen
    // Title and event list for the district history dialog; null keeps that dialog closed.
    val districtNewsOpen = remember { mutableStateOf<Pair<String, List<EventItem>>?>(null) }
    var houseNews by districtNewsOpen
    // The tapped building (handleMapTap); non-null shows the place sheet and moves the locate
    // button up. Then the filter panel's feed and confirm flags.
    val buildingTap = remember { mutableStateOf<BuildingTap?>(null) }
    var selectedPlace by buildingTap
    val feedFilterOpen = remember { mutableStateOf(false) }
    val markAllReadConfirm = remember { mutableStateOf(false) }
    val districtsState = rememberUpdatedState(districts)
    // Set by the nearby action's callback and cleared whenever a place on the map is tapped.
    val nearbyPick = remember { mutableStateOf(false) }
    var nearbyRequested by nearbyPick
    var showResetDialog by remember { mutableStateOf(false) }
    val citySources by model.citySources.collectAsState()
    val cityRegionName by model.cityRegionName.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the selected id, so picking a different event or clearing the selection collapses
    // the title again, and each event sheet opens with a one-line title.
    LaunchedEffect(selected?.id) { showDetails = false }
    // A selection, from the feed sheet too, closes that sheet, so the event card is not drawn
    // over the open list.
    LaunchedEffect(selected?.id) { if (selected != null) showPulse = false }
    // The effect restarts when the city or lifecycle owner changes. repeatOnLifecycle runs refresh
    // each time the screen reaches RESUMED and cancels the run when it drops below, so coming back
    // from the background refreshes the feed and a city switch starts a fresh loop for the new
    // city.
    LaunchedEffect(citySlug, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) { model.refresh() }
    }
    // Builds the click handler used by the location button in the filter row; its callback marks
    // that a nearby request was made.
    val nearbyAction = rememberNearbyAction(model) { nearbyRequested = true }
    // Theme-dependent colours reused by every panel below.
    val panel = if (darkTheme) DarkPanel else PaperPanel
    val line = if (darkTheme) LineDark else LineLight
    val muted = if (darkTheme) MistDark else MistLight
    val ink = if (darkTheme) Color(0xFFE8EDF2) else Ink
    // Children are stacked in order, with later ones drawn on top: the map, the top gradient, the
    // header column, the locate button, the event and place sheets, and last the optional
    // touch-blocking overlay.
    Box(modifier.fillMaxSize()) {
        // Arguments are positional, so their order must match CityMap's parameters. The four
        // trailing lambdas handle, in order, an event marker id, a district id, a named place with
        // coordinates, and a bare map point.
        CityMap(
            style,
            cityCenter,
            cityBbox,
            darkTheme,
            false,
            districts,
            transitJson,
            filtered,
            seenIds,
            places,
            showAreas,
            showNewsAreas,
            roadMarkStyle,
            showBus,
            hiddenRoutes,
            hiddenDistricts,
            userHere,
            userFly,
            selected,
            locateTick,
            { id ->
                model.select(model.events.value.firstOrNull { event -> event.id == id })
                // The id is looked up in the full model.events list rather than the filtered one,
                // and an unknown id selects null. The pulse and place sheets then close so only
                // the event sheet shows.
                showPulse = false
                selectedPlace = null
            },
            { districtId ->
                showPulse = false
                // Before the district dialog opens, every bottom panel is cleared; the dialog gets
                // only the district's events taken from the filtered list.
                selectedPlace = null
                model.select(null)
                openDistrictEvents(filtered, model, districtsState, buildingTap, listOpen, districtNewsOpen, districtId)
            },
            { lng, lat, name ->
                // While the nearby point is being picked, the tap sets it (handleMapTap clears
                // nearbyRequested); any other tap also looks the address up.
                val picking = nearbyRequested
                handleMapTap(model, nearbyPick, buildingTap, lng, lat, name)
                // Tapping a place clears any selected event, so the place sheet replaces the event
                // sheet instead of stacking with it.
                if (!picking) model.select(null)
            },
            { latLng ->
                pickedLatLng = latLng
                // A picked point opens PlaceDialog and hides the place sheet.
                selectedPlace = null
            },
            Modifier.fillMaxSize(),
        )
        // A fixed 110dp vertical fade behind the status bar and header, tinted per theme and
        // fading to transparent, so the header stays readable over busy map areas.
        Box(
            Modifier.fillMaxWidth().height(110.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(if (darkTheme) 0xAA0E1216 else 0xAAF4F1EA),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        // The banner reports whether it is expanded; the gap below it then animates between 6dp
        // and 10dp over 280ms.
        var headerExpanded by remember { mutableStateOf(false) }
        val hazardAlerts by model.hazardAlerts.collectAsState()
        val itemSpacing by animateDpAsState(
            targetValue = if (headerExpanded) 10.dp else 6.dp,
            animationSpec = tween(280, easing = FastOutSlowInEasing),
            label = "header-gap",
        )
        // statusBarsPadding keeps the whole header column below the system status bar.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            YandexTopBanner(
                darkTheme = darkTheme,
                onLoadedChanged = { expanded -> headerExpanded = expanded },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(top = 4.dp),
            )
            // The alert pill exists only while there are hazard alerts, expanding in and shrinking
            // out vertically. A tap passes the first alert to the model; firstOrNull yields null
            // only if the list emptied before the click.
            AnimatedVisibility(
                visible = hazardAlerts.isNotEmpty(),
                enter = expandVertically(tween(320, easing = FastOutSlowInEasing)) + fadeIn(tween(280, easing = FastOutSlowInEasing)),
                exit = shrinkVertically(tween(260, easing = FastOutSlowInEasing)) + fadeOut(tween(200)),
            ) {
                // The pill counts the alerts; the banners under it (MapTabHazardContent.kt) show each.
                Column {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        shape = RoundedCornerShape(999.dp),
                        color = Color(if (darkTheme) 0xEE2B141D else 0xEEFFF1F1),
                        border = BorderStroke(1.5.dp, Alert),
                        onClick = {
                            val firstAlert = hazardAlerts.firstOrNull()
                            model.showHazardAlert(firstAlert)
                        },
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(Alert))
                            Text(
                                text = "Дорожные алерты: ${hazardAlerts.size}",
                                color = if (darkTheme) Color(0xFFE8EDF2) else Ink,
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    MapTabHazardContent(model.hazardAlerts.collectAsState(), model, model.darkTheme.collectAsState())(this@AnimatedVisibility)
                }
            }
            // Header bar: city name, info, optional weather and hazard icons, the filter toggle
            // and the overflow menu. Its top padding follows the animated banner gap.
            Surface(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .padding(top = itemSpacing, bottom = 4.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = panel,
                border = BorderStroke(1.dp, line),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The map tab bar (MapTabContent.kt): city, hazard button, weather chip,
                    // refresh, the filter toggle and the overflow menu.
                    MapTabBar(
                        model, model.cities.collectAsState(), model.weather.collectAsState(), model.hazardAlerts.collectAsState(),
                        model.cityName.collectAsState(), onOpenSettings, onOpenProfile, onOpenSupport, panel, muted, ink,
                        hazardsOpen, weatherOpen, cityPickerOpen, filtersOpen, overflowOpen, cityInfoOpen,
                    )
                }
            }
            // Status text is classified by case-insensitive substring matching. For example, a
            // status containing "не удалось" counts as an error and gets a red border and text,
            // while one containing "Обновляем" counts as an update with a gold border. Text
            // matching neither list is never shown in the pill.
            val statusText = status
            val isError = statusText.contains("ошиб", true) ||
                statusText.contains("сбой", true) ||
                statusText.contains("не удалось", true) ||
                statusText.contains("failed", true) ||
                statusText.contains("ответил", true) ||
                statusText.contains("нет связи", true) ||
                statusText.contains("не скачал", true)
            val isUpdate = statusText.contains("Обновляем", true) ||
                statusText.contains("Лента обновлена", true)
            // The pill hides while progress is non-null because the progress bar is shown instead,
            // and blank text never shows.
            val showWaiting = statusText.isNotBlank() && progress == null && (isError || isUpdate)
            if (showWaiting) {
                val waitingColor = Color(if (darkTheme) 0xFF1C242C else 0xFFFFFCF7)
                Row(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .widthIn(max = 320.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .border(1.5.dp, if (isError) Alert else Gold, RoundedCornerShape(999.dp))
                        .background(waitingColor)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner appears only for the in-progress phrase, not for the
                    // finished-update phrase that also makes isUpdate true.
                    if (statusText.contains("Обновляем", true)) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = Gold, strokeWidth = 2.dp)
                    }
                    Text(
                        statusText,
                        color = if (isError) Alert else ink,
                        style = MaterialTheme.typography.labelLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // The fallback to 0f is needed because the lambda reads the delegated state again and
            // the compiler cannot smart-cast it to non-null.
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress ?: 0f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp)
                        .height(2.dp)
                        .clip(RoundedCornerShape(1.dp)),
                    color = Gold,
                    trackColor = line,
                )
            }
            // Filter row, shown only while toggled from the header. Each button writes the negated
            // flag through a model setter, and the gold tint is read back from the collected
            // state, so the icons always reflect the model rather than a local copy.
            AnimatedVisibility(visible = showFilters) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = if (darkTheme) DarkPanel else PaperPanel,
                    border = BorderStroke(1.dp, if (darkTheme) LineDark else LineLight),
                ) {
                    Column(Modifier.padding(vertical = 8.dp)) {
                        // The filter panel (MapTabAnimatedContent.kt): category pills, layers,
                        // route and district chips and the nearby hints.
                        MapTabFilterPanel(
                            model, model.showBus.collectAsState(), model.showAreas.collectAsState(), model.sortNear.collectAsState(),
                            nearbyAction, model.hideViewed.collectAsState(), model.chip.collectAsState(), model.darkTheme.collectAsState(),
                            markAllReadConfirm, model.transitJson.collectAsState(), model.hiddenRoutes.collectAsState(),
                            model.districtsJson.collectAsState(), model.hiddenDistricts.collectAsState(), nearbyPick, model.nearHint.collectAsState(),
                        )
                        // The delete button only opens a confirmation; clearing seen events
                        // happens in the dialog's confirm handler.
                        IconButton(onClick = { showResetDialog = true }, modifier = Modifier.padding(horizontal = 10.dp)) {
                            Icon(Icons.Rounded.Delete, contentDescription = "Сбросить просмотренные", tint = Alert)
                        }
                    }
                }
            }
            // Takes all remaining height so the chip row and the pulse sheet sit at the bottom of
            // the column.
            Spacer(Modifier.weight(1f))
            // The chip row appears only when neither the pulse sheet nor the event sheet is open.
            if (!showPulse && selected == null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val pos = userHere
                    // Nearest event with a finite distance to the user; only when sorting by distance.
                    val near = if (pos != null && sortNear) {
                        filtered
                            .map { event -> event to event.distanceToAnchor(pos.first, pos.second) }
                            .filter { it.second.isFinite() }
                            .minByOrNull { it.second }
                    } else {
                        null
                    }
                    // Fallback is the filtered event with the greatest happenedAt in that value's
                    // natural ordering; it is null only when the filtered list is empty.
                    val fallback = filtered.maxByOrNull(EventItem::happenedAt)
                    // Example: with sortNear on and events 350m and 1200m away, the 350m one is
                    // chosen and labelled "Рядом" with its distance. With sortNear off, or no
                    // finite distances, the freshest event is chosen and labelled "Свежее".
                    val nearest = near?.first ?: fallback
                    val nearbyLabel = when {
                        // A null category leaves the label ending in the separator followed by an
                        // empty string.
                        near != null -> "Рядом · ${formatMeters(near.second)} · ${nearest?.categoryLabel ?: ""}"
                        else -> "Свежее · ${nearest?.categoryLabel ?: ""}"
                    }
                    if (nearest != null) {
                        Surface(
                            onClick = { model.select(nearest) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(999.dp),
                            border = BorderStroke(1.dp, line),
                            color = panel,
                        ) {
                            Row(
                                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                PlaceMapGlyph(Modifier.size(11.dp), categoryColor(nearest.icon))
                                Text(
                                    nearbyLabel,
                                    color = ink,
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // The pulse chip is always shown in this row and counts the full filtered
                    // list; tapping it opens the sheet.
                    Surface(
                        onClick = { showPulse = true },
                        shape = RoundedCornerShape(999.dp),
                        border = BorderStroke(1.dp, line),
                        color = panel,
                    ) {
                        Row(
                            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.NewReleases, contentDescription = null, tint = Gold, modifier = Modifier.size(16.dp))
                            Text(
                                "Пульс · ${filtered.size}",
                                color = ink,
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            // The sheet slides by a third of its own height while fading, in both directions.
            AnimatedVisibility(
                visible = showPulse,
                enter = slideInVertically { it / 3 } + fadeIn(),
                exit = slideOutVertically { it / 3 } + fadeOut(),
            ) {
                // The feed sheet (MapTabSurfaceContent.kt): drag handle, feed tabs, refresh, rows
                // with banners; its height is feedHeight and hiding it clears listOpen.
                MapTabSurfaceContent(
                    panel, line, feedHeight, feed, model, model.seenIds.collectAsState(), model.darkTheme.collectAsState(),
                    muted, ink, feedFilterOpen, listOpen, model.feedTab.collectAsState(),
                )(this)
            }
        }
        // Keeps the locate button above whichever sheet is open.
        val fabBottom = if (selected == null && selectedPlace == null) {
            // Worked numbers: with no selection and the pulse open at 240dp, the button sits 260dp
            // up; with nothing open it sits 72dp up.
            if (showPulse) pulseHeight + 20.dp else 72.dp
        } else {
            // A fixed 176dp clears either the event sheet or the place sheet.
            176.dp
        }
        // Each tap bumps locateTick, which is the only signal passed to the map for recentring.
        Surface(
            onClick = { locateTick++ },
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = fabBottom),
            shape = CircleShape,
            color = panel,
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, line),
        ) {
            Icon(
                Icons.Rounded.MyLocation,
                contentDescription = null,
                tint = Gold,
                modifier = Modifier.padding(12.dp).size(22.dp),
            )
        }
        // Event sheet, anchored to the bottom and sliding by its full height.
        AnimatedVisibility(
            visible = selected != null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // During the exit animation selected is already null, so the content returns early
            // instead of reading a missing event.
            val event = selected ?: return@AnimatedVisibility
            Surface(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                shape = RoundedCornerShape(18.dp),
                color = panel,
                border = BorderStroke(1.dp, line),
            ) {
                // The event card (MapTabEventContent.kt): badges, title, meta, photo, details,
                // source actions and hide.
                MapTabEventContent(
                    event, muted, model, ink, model.seenIds.collectAsState(), model.darkTheme.collectAsState(), detailExpanded,
                    filtered, listOpen, districtNewsOpen, model.pulseEvents.collectAsState(),
                )
            }
        }
        AnimatedVisibility(
            visible = selectedPlace != null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // The place sheet (MapTabBuildingTapContent.kt): the address once looked up, the
            // organisations there and the news for this house; empty during the exit animation.
            MapTabBuildingTapContent(
                buildingTap, model, ink, muted, line, panel, model.cityName.collectAsState(),
                model.addressInfo.collectAsState(), model.darkTheme.collectAsState(),
            )
        }
        // When not interactive, a full-size clickable with no indication is drawn last and
        // consumes every tap on the map and panels; the dialogs below sit outside this Box, but
        // they can only be opened from inside it.
        if (!interactive) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
            )
        }
    }
    // The dialog opens with a 400 radius; on save the place is stored at the picked coordinates
    // and the dialog closes. Dismissing just clears the point.
    pickedLatLng?.let { latLng ->
        PlaceDialog(
            initialRadius = 400,
            onDismiss = { pickedLatLng = null },
            onSave = { name, radius, kind ->
                savePlace(model, latLng, pendingPoint, name, radius, kind)
            },
        )
    }
    // Both buttons close the dialog; only the confirm button also clears the seen set, which makes
    // every event render as unread again.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.clearSeen()
                        showResetDialog = false
                    },
                ) { Text("Сбросить") }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) { Text("Отмена") }
            },
            title = { Text("Сбросить просмотренные?") },
            text = { Text("Все новости снова станут непрочитанными.") },
        )
    }
    // «Всё прочитано» in the filter panel asks first, then marks every event seen.
    if (markAllReadConfirm.value) {
        AlertDialog(
            onDismissRequest = { markAllReadConfirm.value = false },
            confirmButton = { TextButton(onClick = { model.markAllSeen(); markAllReadConfirm.value = false }) { Text("Отметить") } },
            dismissButton = { TextButton(onClick = { markAllReadConfirm.value = false }) { Text("Отмена") } },
            title = { Text("Отметить всё прочитанным?") },
        )
    }
    // Pinned cities are collected only while the picker is open. The ordered list is recomputed
    // when the city list or the pins change, since citiesOrdered reads the model directly. The
    // positional callbacks select a city, toggle a pin and dismiss.
    if (showCityPicker) {
        val pinnedCities by model.pinnedCities.collectAsState()
        val orderedCities = remember(cities, pinnedCities) { model.citiesOrdered() }
        CityPickerDialog(
            orderedCities,
            citySlug,
            pinnedCities,
            { model.selectCity(it) },
            { model.togglePinCity(it) },
            { showCityPicker = false },
            darkTheme,
        )
    }
    // Shows the city's name, region and sources; closing only resets the flag.
    if (showCityInfo) {
        CityInfoDialog(cityName, cityRegionName, citySources, darkTheme, { showCityInfo = false })
    }
    // Weather notes are taken from the pulse events, sorted newest first by happenedAt and capped
    // at 12, and recomputed only when that list changes. Choosing a note closes the dialog, then
    // selects the event on the map.
    if (showWeatherAlerts) {
        val weatherPulse by model.pulseEvents.collectAsState()
        val weatherNotes = remember(weatherPulse) {
            weatherPulse.filter { isWeatherCommunityNote(it) }.sortedByDescending { it.happenedAt }.take(12)
        }
        WeatherAlertsDialog(
            cityName,
            weather,
            weatherNotes,
            darkTheme,
            { event ->
                showWeatherAlerts = false
                model.select(event)
            },
            { showWeatherAlerts = false },
        )
    }
    // Hazard history is collected only while its dialog is shown.
    if (showHazards) {
        val hazardHistory by model.hazardHistory.collectAsState()
        HazardHistoryDialog(cityName, hazardHistory, darkTheme, { showHazards = false })
    }
    // Choosing an event from the district history closes the dialog and the pulse sheet first, so
    // the event sheet is the only bottom panel left.
    houseNews?.let { (title, news) ->
        HouseNewsHistoryDialog(
            title,
            news,
            darkTheme,
            { event ->
                selectDistrictEvent(model, districtNewsOpen, listOpen, event)
            },
            { houseNews = null },
            "Новости по этому району",
        )
    }
}

/*
 * Builds a nearby-source chooser for a RadarModel. rememberNearbyAction returns a stable callback
 * that opens a dialog offering three sources: device location, the map and an address. Picking
 * location checks permissions, then either locates right away or requests access first. Picking
 * the map sets sortNear and runs the caller's hook, and picking an address switches to
 * NearbyAddressDialog. Two remembered flags, dialog and address, decide which dialog is composed,
 * and the model's darkTheme flag picks the colors.
 */

/*
 * Light and dark variants come in pairs, and the dark flag chooses between them in each
 * composable.
 */

@Composable
private fun rememberNearbyAction(model: RadarModel, onMapChosen: (() -> Unit)? = null): () -> Unit {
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
        model.setSortNear(true)
        onMapChosen?.invoke()
    }
    // The launcher has to be registered during composition, which is why it is created here and
    // not inside locate. One grant is enough: if only coarse access is granted, any finds a true
    // value and locating proceeds.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) {
            model.setSortNear(true)
            model.locateForNearby()
        } else {
            // If both requests are refused, sortNear stays true from locate and the model only
            // receives a hint.
            model.setNearHint("Нужен доступ к геолокации")
        }
    }

    // Asks for location access only when neither fine nor coarse access is granted yet.
    fun locate() {
        // Set before the permission check so nearby sorting is on in either branch, including
        // while a request is pending.
        model.setSortNear(true)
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
            canUseMap = onMapChosen != null,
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
                // Omitted when the caller passed no onMapChosen hook.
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

/*
 * Builds the Compose pieces of the city radar screen: an address-check dialog, a layer toggle
 * chip, a video link note, a city label with a beta badge, and a source icon. Each piece picks its
 * colors from a `dark` flag. The dialog keeps three pieces of local
 * state: the typed address, a loading flag and the current suggestions. Both of its exits, a
 * tapped suggestion or a resolved search, close the dialog and then call `model.openPointMap`.
 */

@Composable
private fun NearbyAddressDialog(model: RadarModel, dark: Boolean, onDismiss: () -> Unit) {
    val panel = if (dark) DarkPanel else PaperPanel
    val mist = if (dark) MistDark else MistLight
    // In dark mode the text color is an inline literal rather than `Ink`, so the title and field
    // text stay readable on `DarkPanel`.
    val ink = if (dark) Color(0xFFE8EDF2) else Ink
    val citySlug by model.citySlug.collectAsState()
    var address by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf<List<AddressSuggestion>>(emptyList()) }
    // Keyed on the address and the city, so each keystroke or city change cancels the running
    // lookup and starts a new one. Suggestions are cleared first so results for an older query
    // never stay on screen.
    LaunchedEffect(address, citySlug) {
        suggestions = emptyList()
        // `loading` is not a key, so finishing a search does not restart this effect. A lookup
        // that fails simply leaves the list empty instead of surfacing an error.
        if (address.isBlank() || loading) return@LaunchedEffect
        suggestions = runCatching { model.searchAddressSuggestions(citySlug, address) }
            .getOrDefault(emptyList())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("ЗАКРЫТЬ", color = mist) }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = panel,
        title = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("ПРОВЕРИТЬ АДРЕС", color = Gold, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(8.dp))
                Text("Проверить адрес", color = ink, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            }
        },
        text = {
            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            val useAddress = {
                val query = address.trim()
                if (query.isNotBlank()) scope.launch {
                    // While this is true the text field and the search button are disabled, so a
                    // second search cannot start on top of this one.
                    loading = true
                    // Reads `citySlug.value` at tap time instead of the collected state, so the
                    // search always uses the current city.
                    runCatching { model.findPointByAddress(model.citySlug.value, query) }
                        .onSuccess { point ->
                            onDismiss()
                            // Closes the dialog before moving the map. It passes the same 60 as
                            // the suggestion buttons, and uses the typed query as the title when
                            // the found point has a blank name.
                            model.openPointMap(
                                point.lat,
                                point.lng,
                                60,
                                point.label.ifBlank { query },
                            )
                        }
                        .onFailure {
                            // A failed lookup keeps the dialog open with the typed text still in
                            // the field, so the user can edit it or pick a suggestion.
                            Toast.makeText(
                                context,
                                "Адрес не найден. Уточните дом или выберите из подсказок.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    // Runs after either outcome, so the field and button are enabled again even
                    // when no address was found.
                    loading = false
                }
            }
            Column(Modifier.fillMaxWidth()) {
                Text(
                    "Введите улицу и номер дома. Мы проверим как он попадает в зоны",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                // The field is locked while loading. A blank value clears the suggestions at once,
                // before the effect runs again.
                OutlinedTextField(
                    value = address,
                    onValueChange = {
                        address = it
                        if (it.isBlank()) suggestions = emptyList()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("ул. Садовая, 12") },
                    singleLine = true,
                    enabled = !loading,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Gold,
                        cursorColor = Gold,
                        unfocusedBorderColor = if (dark) LineDark else LineLight,
                        focusedTextColor = ink,
                        unfocusedTextColor = ink,
                        focusedPlaceholderColor = mist,
                        unfocusedPlaceholderColor = mist,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { useAddress() }),
                )
                // Suggestion buttons skip `findPointByAddress` and open the map straight from the
                // coordinates and label that each suggestion already carries.
                if (suggestions.isNotEmpty()) Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    suggestions.forEach { s ->
                        OutlinedSecondaryButton("СМОТРЕТЬ ${s.label}", Modifier.fillMaxWidth()) {
                            // Dismisses first and then opens the map, in the same order as the
                            // search path.
                            onDismiss(); model.openPointMap(s.lat, s.lng, 60, s.label)
                        }
                    }
                }
                // `useAddress` trims the input and does nothing for a blank query, so pressing the
                // button on an empty field has no effect.
                TextButton(onClick = useAddress, enabled = !loading) {
                    Text("НАЙТИ АДРЕС", color = if (loading) mist else Gold, fontWeight = FontWeight.ExtraBold)
                }
                // The progress bar appears only while `loading` is true and sits on a transparent
                // track.
                if (loading) { Spacer(Modifier.height(12.dp)); LinearProgressIndicator(Modifier.fillMaxWidth(), color = Gold, trackColor = Color.Transparent) }
            }
        },
    )
}

// Переключатель слоёв коротким лейблом.
@Composable
internal fun LayerToggle(active: Boolean, icon: ImageVector, label: String, dark: Boolean, onClick: () -> Unit) {
    // An inactive chip uses the theme's panel color and line color. An active chip switches both
    // its tint and its border to gold.
    val mist = if (dark) MistDark else MistLight
    val panel = if (dark) DarkPanel else PaperPanel
    // The active background is a translucent gold, so the chip stays readable on both themes.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = if (active) Color(0x33C4A035) else panel,
        border = BorderStroke(1.dp, if (active) Gold else if (dark) LineDark else LineLight),
    ) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, null, Modifier.size(18.dp), tint = if (active) Gold else mist)
            Text(
                label,
                color = if (active) Gold else mist,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
internal fun VideoSourceNote(item: EventItem, model: RadarModel, dark: Boolean) {
    // Items without video render nothing at all.
    if (!item.hasVideo) return
    val context = LocalContext.current
    // Takes the first link with a non-blank URL. If there is none, the text says a video exists
    // but is neither underlined nor clickable.
    val videoLink = item.links.firstOrNull { it.url.isNotBlank() }
    Text(
        text = if (videoLink == null) "В новости есть видео" else "Открыть пост с видео",
        color = Gold,
        style = MaterialTheme.typography.bodySmall.copy(
            textDecoration = if (videoLink == null) TextDecoration.None else TextDecoration.Underline,
        ),
        modifier = Modifier.clickable(enabled = videoLink != null) {
            // Opens the link through `openEventLink` with the event id and the `"video_open"` tag.
            videoLink?.url?.let { openEventLink(context, model, item.id, it, "video_open") }
        },
    )
}

/**
 * For example, name "X" with `beta` true and an empty suffix yields "X beta". Only "beta" is
 * styled, at 10sp and 55% of the tint's alpha. The suffix is appended after the badge.
 */
internal fun cityLabel(name: String, beta: Boolean, tint: Color, suffix: String = ""): AnnotatedString =
    buildAnnotatedString {
        append(name)
        if (beta) {
            append(" ")
            withStyle(SpanStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium, color = tint.copy(alpha = 0.55f))) { append("beta") }
        }
        append(suffix)
    }

// Отметка источника события:
//   ic_tag_edit — пост изменён вручную
//   ic_tag_auto — пост опубликован автоматически
//   иначе       — без иконки и подписи.
@Composable
internal fun SourceMark(item: EventItem, mist: Color) {
    // `handEdited` takes precedence, so an item that is both hand-edited and auto-published shows
    // the edit icon. When neither flag is set the composable returns before drawing anything.
    val res = when {
        item.handEdited -> R.drawable.ic_tag_edit
        item.autoPublished -> R.drawable.ic_tag_auto
        else -> return
    }
    // The content description tests `handEdited` again, so it always matches the icon chosen
    // above.
    Icon(
        painter = painterResource(res),
        contentDescription = if (item.handEdited) "Изменено вручную" else "Опубликовано автоматически",
        modifier = Modifier.size(15.dp),
        tint = mist.copy(alpha = 0.75f),
    )
}

/*
 * Lays out an event's meta parts as one dot-separated line, turning at most one part into a gold
 * pill; the map label takes precedence over the district.
 */
// Renders the meta line of an event; the map link or the district becomes a highlighted chip.
@Composable
internal fun EventMetaText(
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
    // A district event is always "На карте"; where the map pill has no handler (the map's own
    // event sheet) the district pill takes its place.
    val mapIndex = if (onMapClick == null && districtIndex != null) -1 else parts.indexOf("На карте")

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

/*
 * Builds the text and small visuals for event cards. eventsForDistrict picks the events for one
 * district. eventMetaParts turns an event into short labels, and EventBadges shows those labels as
 * tinted pills in a wrapping row, with an optional "новое" pill first. PlaceMapGlyph draws a map
 * marker in a colour given as a hex string.
 */

/**
 * Keeps only district-scoped events with this id, so city-wide events never appear, and orders
 * them newest first by happenedAt.
 */
internal fun eventsForDistrict(events: List<EventItem>, districtId: Int): List<EventItem> =
    events.filter { it.locationType == "district" && it.districtId == districtId }.sortedByDescending { it.happenedAt }

private fun eventMetaParts(
    event: EventItem,
    includeExpiry: Boolean = true,
    shortRoutes: Boolean = false,
    cityName: String = "",
): List<String> {
    // City-wide events read "Весь город". A district name is shown unless it is blank or matches
    // cityName ignoring case, so a district named like the city is not printed twice.
    val place = when {
        event.locationType == "city" -> "Весь город"
        !event.districtName.isNullOrBlank() && !event.districtName.equals(cityName, ignoreCase = true) -> event.districtName
        else -> null
    }
    // An empty route list gives no label. Routes [1, 2, 3, 4] give "маршруты 1, 2, 3", or "марш.
    // 1, 2" when shortRoutes is set.
    val routes = event.affectedRoutes.takeIf { it.isNotEmpty() }?.let { routeList ->
        val prefix = if (shortRoutes) "марш." else "маршруты"
        "$prefix ${routeList.take(if (shortRoutes) 2 else 3).joinToString()}"
    }
    // Labels keep a fixed order: time, expiry, map flag, place, routes. Blank time or expiry text
    // and absent parts are dropped.
    return listOfNotNull(
        formatTime(event.happenedAt).takeIf { it.isNotBlank() },
        if (includeExpiry) expiresLabel(event.expiresAt).takeIf { it.isNotBlank() } else null,
        if (event.onMap()) "На карте" else null,
        place,
        routes,
    )
}

@Composable
internal fun Badge(text: String, color: Color, background: Color) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(background)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
internal fun FreshBadge(dark: Boolean) {
    val color = if (dark) Color(0xFFF3E6C4) else Color(0xFF5C4816)
    val background = if (dark) Color(0xFF3A3424) else Color(0xFFF6E7C0)
    // The 999.dp corner radius is larger than the pill's height, which makes both ends fully
    // round.
    Text(
        "новое",
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(background)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EventBadges(
    item: EventItem,
    fresh: Boolean,
    dark: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    showCategoryAsBadge: Boolean = true,
) {
    // FlowRow moves badges that do not fit onto the next line.
    androidx.compose.foundation.layout.FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Source mark, resident, fresh, media and category badges (EventBadgesContent.kt); the
        // meta parts are EventMetaText's line under the title.
        with(EventBadgesContent(item, color, fresh, dark, showCategoryAsBadge)) { Content() }
    }
}

@Composable
internal fun PlaceMapGlyph(modifier: Modifier = Modifier, colorHex: String = "#C4A035") {
    // Falls back to Gold when the hex colour can't be parsed
    val color = runCatching { Color(android.graphics.Color.parseColor(colorHex)) }.getOrDefault(Gold)
    Box(modifier.size(44.dp), contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
            // The halo's radius scales with the canvas (0.38 of its shorter side). The centre dot
            // and its white ring use fixed pixel sizes.
            val radius = size.minDimension * 0.38f
            drawCircle(color.copy(alpha = 0.16f), radius = radius, center = center)
            drawCircle(color, radius = 6f, center = center)
            drawCircle(Color.White, radius = 6f, center = center, style = Stroke(width = 2.5f))
        }
    }
}

/*
 * Builds the settings screen from a fixed palette and one composable that picks light or dark
 * colors from the model's dark-theme flow. It then stacks a title row and three bordered cards:
 * appearance, quiet hours, and app updates. Each card's values are collected from model state
 * flows, so the screen recomposes whenever one of them emits, and edits go back through the model
 * passed into the card content. A local flag shows the privacy policy dialog; the update card sets
 * it and the dialog's dismiss callback clears it.
 */

/*
 * Line colors use alpha 0x33 (51 of 255, about 20%), so card borders stay faint over either
 * background.
 */
/*
 * Panel colors use alpha 0xF2 (about 95%), so cards are nearly opaque but let a little of the
 * background through.
 */

@Composable
internal fun SettingsTab(
    model: RadarModel,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null
) {
    // Every color choice below depends on this value, so a theme switch in the model recolors the
    // whole screen on the next recomposition.
    val isDark by model.darkTheme.collectAsState()
    val cardColor = if (isDark) DarkPanel else PaperPanel
    val lineColor = if (isDark) LineDark else LineLight
    val subtle = if (isDark) MistDark else MistLight
    val fg = if (isDark) Color(0xFFE8EDF2) else Ink
    // The flag is held with remember, which keeps it across recompositions but not across activity
    // recreation.
    var showPrivacyDialog by remember { mutableStateOf(false) }

    // The dialog is emitted outside the Column and above it, and its dismiss lambda resets the
    // flag, which removes it.
    if (showPrivacyDialog) {
        PrivacyPolicyDialog(model, isDark) { showPrivacyDialog = false }
    }

    // Modifier order matters here: status-bar padding sits outside the scroll, so the inset stays
    // fixed, while the inner padding scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Настройки", color = fg, style = MaterialTheme.typography.titleLarge)
                Text("Тема и тихие часы", color = subtle, style = MaterialTheme.typography.bodySmall)
            }
            // The back button is shown only when a callback is supplied; the default null hides
            // it.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    SettingsTabCloseIcon(subtle)()
                }
            }
        }

        SettingsSectionHeader("Внешний вид", "Как выглядит приложение на экране", fg, subtle)
        // These flows are collected here and passed down as plain values, so the appearance card
        // reads state but changes it only through the model.
        val uiScale by model.uiScale.collectAsState()
        val showGeozones by model.showNewsAreas.collectAsState()
        val roadMarkStyle by model.roadMarkStyle.collectAsState()
        Surface(shape = RoundedCornerShape(16.dp), color = cardColor, border = BorderStroke(1.dp, lineColor)) {
            SettingsAppearanceContent(model, fg, subtle, isDark, showGeozones, lineColor, roadMarkStyle, uiScale)
        }

        SettingsSectionHeader("Уведомления", "Когда не беспокоить пушами", fg, subtle)
        val quietHours by model.quietHours.collectAsState()
        val quietStartMinute by model.quietStartMinute.collectAsState()
        val quietEndMinute by model.quietEndMinute.collectAsState()
        Surface(shape = RoundedCornerShape(16.dp), color = cardColor, border = BorderStroke(1.dp, lineColor)) {
            SettingsQuietHoursContent(model, fg, subtle, quietHours, quietStartMinute, quietEndMinute, lineColor)
        }

        SettingsSectionHeader("Приложение", null, fg, subtle)
        val updateStatus by model.updateCheckStatus.collectAsState()
        Surface(shape = RoundedCornerShape(16.dp), color = cardColor, border = BorderStroke(1.dp, lineColor)) {
            // This lambda only sets the flag; the dialog appears on the recomposition that
            // follows.
            SettingsUpdateContent(subtle, lineColor, model, fg, updateStatus, { showPrivacyDialog = true }, isDark)
        }
    }
}

/*
 * Renders the map-settings tab. It has a master switch for map hints, per-kind toggles, a dialog
 * for finer category choice, and the list of saved places with delete buttons. PlacesTab reads
 * every setting as Compose state from RadarModel's flows and writes changes back only through the
 * model's setters, so the model stays the single source of truth. The category dialog is opened by
 * local state in PlacesTab and reads and writes the same model. SoftAppear is a standalone helper
 * that delays its content and then fades it in.
 */

/*
 * Card and dialog backgrounds, picked by the dark-theme flag wherever a panel is drawn.
 */

/**
 * Wraps content so it appears after delayMs and fades in over 240 ms. For example, delayMs = 300
 * keeps it invisible for 300 ms and fully opaque at about 540 ms. The content is composed and laid
 * out from the start, so it keeps its space while transparent.
 */
@Composable
internal fun SoftAppear(delayMs: Int, content: @Composable () -> Unit) {
    // The initial value is computed once, with no remember key. A zero or negative delay starts
    // visible, so nothing animates. Nothing ever sets this back to false, so a later change of
    // delayMs never hides the content again.
    var visible by remember { mutableStateOf(delayMs <= 0) }
    // The effect is keyed on delayMs, so a new delay restarts the wait. Because visible stays true
    // once set, the restart has no visible effect.
    LaunchedEffect(delayMs) {
        if (delayMs > 0) delay(delayMs.toLong())
        visible = true
    }
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(240, easing = FastOutSlowInEasing),
        label = "soft-alpha",
    )
    // The alpha is applied in the graphics layer, so fading redraws the content without
    // recomposing or remeasuring it.
    Box(Modifier.graphicsLayer { this.alpha = alpha }) { content() }
}

/**
 * Dialog with one switch per notification category from the model. Each switch calls the model
 * directly, and both an outside tap and the confirm button close it through onDismiss.
 */
@Composable
private fun NotifyCategoriesDialog(
    model: RadarModel,
    themeDark: Boolean,
    onDismiss: () -> Unit,
) {
    // The category rows come from a flow, so the dialog recomposes when the list itself changes.
    val categories by model.notifyCategories.collectAsState()
    // The checked set is read straight from the model on each composition rather than collected
    // from a flow. A switch shows as on when its row key is in this set.
    // Reading categories here makes a toggle recompose the dialog.
    val checked = categories.let { model.notifyCategoryChecked() }
    val surface = if (themeDark) DarkPanel else PaperPanel
    val ink = if (themeDark) Color(0xFFE8EDF2) else Ink
    val mist = if (themeDark) MistDark else MistLight
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Что показывать на карте", color = ink, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                notifyCategoryChoices.forEach { (label, key) ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(Icons.Default.Notifications, contentDescription = null, tint = mist)
                            PlacesTabLabel(label, rememberUpdatedState(ink))()
                        }
                        // The switch only reports the new value to the model; its displayed state
                        // follows the checked set on the next composition.
                        Switch(
                            checked = key in checked,
                            onCheckedChange = { on -> model.toggleNotifyCategory(key, on) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Готово") }
        },
        containerColor = surface,
    )
}

/**
 * Builds the scrolling settings list, then shows the category dialog on top when its flag is set.
 * Every toggle forwards to a RadarModel setter rather than holding state here.
 */
@Composable
internal fun PlacesTab(model: RadarModel, modifier: Modifier) {
    val places by model.places.collectAsState()
    val darkTheme by model.darkTheme.collectAsState()
    val notifyMode by model.notifyMode.collectAsState()
    val notifyVibrate by model.notifyVibrate.collectAsState()
    val notifyRoads by model.notifyRoads.collectAsState()
    val notifyRoutes by model.notifyRoutes.collectAsState()
    val notifyHazard by model.notifyHazard.collectAsState()
    val notifyWeather by model.notifyWeather.collectAsState()
    val notifyCategories by model.notifyCategories.collectAsState()
    // This flag lives only in this composition; it is set by the refine button and cleared by the
    // dialog's onDismiss.
    val categoriesDialog = remember { mutableStateOf(false) }
    var categoriesDialogShown by categoriesDialog
    val tertiaryText = if (darkTheme) MistDark else MistLight
    val primaryText = if (darkTheme) Color(0xFFE8EDF2) else Ink
    val panel = if (darkTheme) DarkPanel else PaperPanel
    val border = if (darkTheme) LineDark else LineLight
    // Every mode except "off" counts as hints being on. For example, "places" or "all" both show
    // the master switch as on.
    val newsOn = notifyMode != "off"
    // Any mode other than "map" or "places" (including "off") counts as "all".
    val notifyScope = when (notifyMode) {
        "map" -> "map"
        "places" -> "places"
        else -> "all"
    }
    // This Android context is used only by the MIUI buttons, which open system settings screens.
    val context = LocalContext.current
    // The background is applied before the status-bar inset and padding, so it also fills behind
    // the status bar while the content starts below it.
    LazyColumn(
        modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                "Карта",
                color = primaryText,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text("Небольшая карта у главного экрана", color = tertiaryText, fontSize = 14.sp)
        }
        // The battery and autostart hint card is added only on MIUI devices; elsewhere the list
        // starts directly with the settings card.
        if (isMiui()) {
            item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = panel),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Мобильная сеть на MIUI", color = primaryText, fontWeight = FontWeight.Bold)
                        Text(
                            "Чтобы данные шли в фоне: выключи оптимизацию батареи и разреши автозапуск/фоновую активность.",
                            color = tertiaryText,
                            fontSize = 13.sp,
                        )
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilledTonalButton(
                                onClick = { openBatterySettings(context) },
                                modifier = Modifier.weight(1f),
                            ) { Text("Батарея") }
                            FilledTonalButton(
                                onClick = { openAutostartSettings(context) },
                                modifier = Modifier.weight(1f),
                            ) { Text("Автозапуск") }
                        }
                    }
                }
            }
            // The background-work hint (PlacesTabItem.kt): the app's system settings page.
            item { with(PlacesTabItem(panel, primaryText, tertiaryText, context)) { invoke() } }
        }
        item {
            // The notifications card (NewsCardContent.kt): the hints switch, scope and categories,
            // then the per-kind switches.
            NewsCardContent(
                border, panel, newsOn, tertiaryText, primaryText, model, notifyScope,
                rememberUpdatedState(notifyCategories), categoriesDialog, rememberUpdatedState(notifyVibrate),
                rememberUpdatedState(notifyRoads), rememberUpdatedState(notifyRoutes),
                rememberUpdatedState(notifyHazard), rememberUpdatedState(notifyWeather),
            )
        }
        item {
            Spacer(Modifier.height(8.dp))
            Text(
                "Добавляются кнопкой ⬈ на карте: центрируй карту где нужно — и сохрани точку.",
                color = primaryText,
                fontSize = 13.sp,
            )
        }
        // With no saved places, a hint card takes the place of the list.
        if (places.isEmpty()) {
            item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = panel),
                    border = BorderStroke(1.dp, border),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "Добавь рестораны, парки или любимые точки — после этого их можно будет скрывать и показывать прямо на карте.",
                        color = tertiaryText,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
        // Each key joins label, index and longitude, so items with the same label or coordinates
        // still get distinct keys. After a removal, every later item's index and key change.
        itemsIndexed(places, key = { index, place -> "${place.label}-$index-${place.lng}" }) { _, place ->
            Card(
                colors = CardDefaults.cardColors(containerColor = panel),
                border = BorderStroke(1.dp, border),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A small circle filled with the border color serves as a plain marker before
                    // each place.
                    // The place's colour glyph (PlaceMapGlyph) sits on it.
                    Box(
                        Modifier.size(14.dp).clip(CircleShape).background(border),
                    ) { PlaceMapGlyph(Modifier.fillMaxSize(), place.color) }
                    Column(Modifier.padding(start = 12.dp).weight(1f)) {
                        Text(place.label, color = primaryText, fontWeight = FontWeight.Bold)
                        // Coordinates show five decimals, using the default locale's decimal
                        // separator. For example, 55.751244 becomes 55.75124, or 55,75124 under a
                        // Russian locale.
                        Text("${"%.5f".format(place.lat)}, ${"%.5f".format(place.lng)}", color = tertiaryText, fontSize = 12.sp)
                    }
                    // Removal passes the place's coordinates, not its list index, to the model.
                    IconButton(onClick = { model.removePlaceAt(place.lat, place.lng) }) {
                        Icon(Icons.Default.Close, contentDescription = "Удалить", tint = primaryText)
                    }
                }
            }
        }
    }
    // The dialog sits outside the LazyColumn, so it does not scroll with the list and can show
    // whatever the scroll position.
    if (categoriesDialogShown) {
        NotifyCategoriesDialog(
            model = model,
            themeDark = darkTheme,
            onDismiss = { categoriesDialogShown = false },
        )
    }
}

/*
 * Renders an event feed screen from the flows of RadarModel, with an active/archive switch, source
 * chips, a category dialog, a map-only toggle, sort chips and text search. Data moves in one
 * direction: the collected events are split by expiry for the current tab. They are then filtered
 * by the chips, the category and a debounced query, deduplicated by title, sorted, and for the
 * archive cut into pages of 12. The result is drawn as a LazyColumn, or as an empty state chosen
 * by whichever filter is in force. All filter state is local and remembered. Only refresh and the
 * nearby action call back into the model.
 */
// The PulseTab composable shows the event feed with its header, category and audience chips,
// search field, sort options and the event list.
@Composable
fun PulseTab(
    model: RadarModel,
    onEventClick: (EventItem) -> Unit,
    onNearbyClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Each collected flow recomposes the screen when it emits, so every remember block keyed on
    // these values is recomputed from fresh data.
    val events by model.pulseEvents.collectAsState()
    val places by model.places.collectAsState()
    val userHere by model.userHere.collectAsState()
    val nearHint by model.nearHint.collectAsState()
    val seenIds by model.seenIds.collectAsState()
    val darkTheme by model.darkTheme.collectAsState()
    // Its status line: refreshFeed writes "Обновляем…", then "Лента обновлена" or the error.
    val status by model.status.collectAsState()
    // The palette follows the model's darkTheme flow rather than the system setting, so toggling
    // it in the model restyles this screen at once.
    val mist = if (darkTheme) MistDark else MistLight
    val ink = if (darkTheme) Color(0xFFE8EDF2) else Ink
    val panel = if (darkTheme) DarkPanel else PaperPanel
    val line = if (darkTheme) LineDark else LineLight
    // Index meanings come from the chip label lists below: tab 0 active and 1 archive; filterIndex
    // 0 all, 1 residents, 2 official; sort 0 newest, 1 nearby, 2 important.
    // The parts of the screen (PulseTabContent, the chips, the picker, the debounce and reset
    // steps) get the state holders themselves; this body reads and writes them through delegates.
    val section = remember { mutableIntStateOf(0) }
    var tab by section
    val source = remember { mutableIntStateOf(0) }
    var filterIndex by source
    val onMapOnly = remember { mutableStateOf(false) }
    var mapOnly by onMapOnly
    val sortState = remember { mutableIntStateOf(0) }
    var sort by sortState
    val categoryFilter = remember { mutableStateOf<String?>(null) }
    var category by categoryFilter
    val categoryPickerOpen = remember { mutableStateOf(false) }
    var showDialog by categoryPickerOpen
    var searchOpen by remember { mutableStateOf(false) }
    val activeSearchDraft = remember { mutableStateOf("") }
    var query by activeSearchDraft
    // The active tab and the archive each keep their own raw and debounced text, so switching tabs
    // leaves the other tab's search intact.
    val activeSearchQuery = remember { mutableStateOf("") }
    var queryDebounced by activeSearchQuery
    val archiveSearchDraft = remember { mutableStateOf("") }
    var searchText by archiveSearchDraft
    val archiveSearchQuery = remember { mutableStateOf("") }
    var searchDebounced by archiveSearchQuery
    // -1 means no scroll is pending; when the tab changes and an index is held, the list jumps
    // there once and the value goes back to -1.
    var pendingIndex by remember { mutableIntStateOf(-1) }
    // Page size for the archive list, which grows by 12 per "show more" tap and returns to 12
    // whenever the tab or any filter changes.
    val archiveVisible = remember { mutableIntStateOf(12) }
    var visibleCount by archiveVisible
    // The id of the one open card, -1 when all are closed.
    val expandedId = remember { mutableIntStateOf(-1) }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // Invoked each time the "Рядом" sort chip is tapped.
    val nearbyAction = rememberNearbyAction(model, onNearbyClick)
    // Keyed on query, so every keystroke cancels the pending delay and restarts it; the filter
    // sees the trimmed, lowercased text 160 ms after the last key, e.g. typing three letters quickly
    // yields one update.
    LaunchedEffect(query) {
        debounceActiveSearch(activeSearchDraft, activeSearchQuery)
    }
    // Same restart-on-change debounce for the archive field.
    LaunchedEffect(searchText) {
        debounceArchiveSearch(archiveSearchDraft, archiveSearchQuery)
    }
    // Only the query of the visible tab drives filtering and the empty-state messages.
    val activeQuery = if (tab == 0) queryDebounced else searchDebounced
    // A new section closes the open card, shows its first 12 and goes back to the top.
    LaunchedEffect(tab) {
        resetArchiveSection(listState, expandedId, archiveVisible)
        if (pendingIndex != -1) {
            listState.scrollToItem(pendingIndex)
            pendingIndex = -1
        }
    }
    // Any filter change goes back to the first 12 archive items, so a grown page does not carry
    // over to a different result set.
    LaunchedEffect(filterIndex, category, activeQuery, mapOnly, sort) {
        resetArchiveVisible(archiveVisible)
    }
    // Every event lands in exactly one tab: active holds the non-expired ones, archive the expired
    // ones.
    val live = remember(events, tab) {
        if (tab == 0) events.filterNot { it.expired } else events.filter { it.expired }
    }
    // distinctBy keeps the label of the first event seen for each category key; the pairs are
    // ordered by label for the chip and the dialog.
    val categories = remember(live) {
        live.map { it.category to it.categoryLabel }
            .distinctBy { it.first }
            .sortedBy { it.second }
    }
    // A category picked on one tab may not exist in the other; clearing it here stops the filter
    // from hiding every row while no dialog entry for it can be shown.
    LaunchedEffect(tab, categories) {
        dropMissingCategoryFilter(categories, categoryFilter)
    }
    // Steps run lazily in order: source, map-only, category, then text match, where a null
    // district never matches. Last, events whose trimmed lowercase titles are equal collapse to
    // the first one in live order, so "Пожар " and "пожар" leave one row.
    val filtered = remember(live, filterIndex, category, activeQuery, mapOnly) {
        live.asSequence()
            .filter {
                when (filterIndex) {
                    1 -> it.fromCitizen
                    2 -> !it.fromCitizen
                    else -> true
                }
            }
            .filter { !mapOnly || it.onMap() }
            .filter { category == null || it.category == category }
            .filter { event ->
                activeQuery.isEmpty() ||
                    event.title.lowercase().contains(activeQuery) ||
                    event.summary.lowercase().contains(activeQuery) ||
                    event.categoryLabel.lowercase().contains(activeQuery) ||
                    event.districtName?.lowercase()?.contains(activeQuery) == true
            }
            .distinctBy { it.title.trim().lowercase() }
            .toList()
    }
    // Copying the delegated state into a local val lets the null check below smart-cast it inside
    // the sorting lambdas.
    val here = userHere
    // On the archive every item is expired, so this stable sort keeps the filtered order and the
    // sort chips have no effect there.
    val sorted = remember(filtered, sort, places, tab, here) {
        if (tab == 1) filtered.sortedByDescending { it.expired }
        else when (sort) {
            // Nearby uses the user's own position when known, otherwise falls back to distance
            // measured against places.
            1 -> if (here != null) filtered.sortedBy { it.distanceToAnchor(here.first, here.second) } else filtered.sortedBy { it.distanceToPlaces(places) }
            // Important sorts by category weight, highest first, and breaks ties by newest time.
            2 -> filtered.sortedWith(compareByDescending<EventItem> { it.categoryWeight() }.thenByDescending { it.happenedAt })
            else -> filtered.sortedByDescending { it.happenedAt }
        }
    }
    // Only the archive is paged; the active tab always shows the whole sorted list.
    val shown = remember(sorted, tab, visibleCount) {
        if (tab == 1) sorted.take(visibleCount) else sorted
    }
    // The load-more row appears only while archive items remain hidden beyond visibleCount.
    val canLoadMore = tab == 1 && visibleCount < sorted.size
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp)) {
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Пульс", Modifier.weight(1f), color = ink, style = MaterialTheme.typography.titleLarge)
            if (tab == 0) {
                // Closing the search also clears both query values at once, so the full list
                // returns without waiting out the debounce; the button stays highlighted while a
                // debounced query is still applied.
                Surface(
                    onClick = { searchOpen = !searchOpen; if (!searchOpen) { query = ""; queryDebounced = "" } },
                    shape = CircleShape,
                    color = if (searchOpen || queryDebounced.isNotEmpty()) Color(0x33C4A035) else panel,
                    border = BorderStroke(1.dp, if (searchOpen || queryDebounced.isNotEmpty()) Gold else line)
                ) {
                    Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Search, "Поиск по ленте", tint = mist, modifier = Modifier.size(19.dp))
                    }
                }
                Spacer(Modifier.width(6.dp))
            }
            // Refresh goes through the model; new data arrives through pulseEvents and recomposes
            // this screen.
            IconButton(onClick = { model.refreshFeed() }) {
                Icon(Icons.Default.Refresh, "Обновить", tint = mist)
            }
        }
        if (status.isNotBlank()) {
            Text(status, Modifier.padding(bottom = 6.dp), color = mist, style = MaterialTheme.typography.labelMedium)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selecting a tab sets tab to the chip's index, which triggers the tab-keyed effects
            // above.
            listOf("Активные", "Архив").forEachIndexed { i, label ->
                val sel = tab == i
                Surface(onClick = { tab = i }, shape = RoundedCornerShape(999.dp), color = if (sel) Color(0x33C4A035) else panel, border = BorderStroke(1.dp, if (sel) Gold else line)) {
                    PulseTabLabelLarge(sel, mist, label)
                }
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chip position becomes filterIndex, read by the source step of the filter.
            listOf("Все", "Жители", "Официальные").forEachIndexed { i, label ->
                val sel = filterIndex == i
                Surface(onClick = { filterIndex = i }, shape = RoundedCornerShape(999.dp), color = if (sel) Color(0x22C4A035) else Color.Transparent, border = BorderStroke(1.dp, if (sel) Gold else line)) {
                    PulseTabLabelMedium(sel, mist, label)
                }
            }
            val catActive = category != null
            Surface(onClick = { showDialog = true }, shape = RoundedCornerShape(999.dp), color = if (catActive) Color(0x22C4A035) else Color.Transparent, border = BorderStroke(1.dp, if (catActive) Gold else line)) {
                Row(Modifier.padding(end = if (catActive) 10.dp else 0.dp), verticalAlignment = Alignment.CenterVertically) {
                    // No selection shows "Категории"; a selection missing from the current list
                    // shows "Категория"; otherwise the category's own label.
                    val catLabel = category?.let { c -> categories.find { it.first == c }?.second ?: "Категория" } ?: "Категории"
                    PulseTabCategoryChip(mist, catLabel, categoryFilter)
                    if (catActive) {
                        Spacer(Modifier.width(4.dp))
                        // The small close icon has its own click handler that clears the category.
                        Icon(Icons.Default.Close, "Сбросить категорию", tint = Gold, modifier = Modifier.size(14.dp).clickable { category = null })
                    }
                }
            }
            // When on, only events whose onMap() returns true pass the filter.
            Surface(onClick = { mapOnly = !mapOnly }, shape = RoundedCornerShape(999.dp), color = if (mapOnly) Color(0x22C4A035) else Color.Transparent, border = BorderStroke(1.dp, if (mapOnly) Gold else line)) {
                Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Place, null, modifier = Modifier.size(14.dp), tint = if (mapOnly) Gold else mist)
                    PulseTabMapChip(mist, onMapOnly)
                }
            }
        }
        // Sorting chips exist only on the active tab, matching the archive ignoring sort.
        if (tab == 0)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("Новые", "Рядом", "Важные").forEachIndexed { i, label ->
                val sel = sort == i
                // Choosing "Рядом" sets the sort and also runs the nearby action on every tap,
                // even if it is already selected.
                Surface(
                            onClick = {
                                sort = i
                                if (i == 1) nearbyAction()
                            },
                    shape = RoundedCornerShape(999.dp),
                    color = if (sel) Color(0x22C4A035) else Color.Transparent,
                    border = BorderStroke(1.dp, if (sel) Gold else line)
                ) {
                    PulseTabLabelMedium(sel, mist, label)
                }
            }
        }
        // The model's hint text appears only in the active tab under nearby sorting, and only when
        // it has visible characters.
        if (tab == 0 && sort == 1 && nearHint.isNotBlank()) {
            Text(nearHint, Modifier.padding(bottom = 6.dp), color = Gold, style = MaterialTheme.typography.labelMedium)
        }
        if (tab == 0) {
            AnimatedVisibility(visible = searchOpen) {
                // Input is cut to 80 characters on every change, so pasted text longer than that
                // is truncated.
                OutlinedTextField(
                    query,
                    { query = it.take(80) },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Search, null, tint = mist) },
                    placeholder = { Text("Поиск: тема, место, категория") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                )
            }
        } else OutlinedTextField(
            searchText,
            { searchText = it.take(80) },
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            singleLine = true,
            placeholder = { Text("Поиск по заголовку, тексту, району…", color = mist) },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = mist) },
            trailingIcon = {
                if (searchText.isNotEmpty()) {
                    // Clearing resets the debounced value too, so the archive list restores
                    // immediately instead of after 160 ms.
                    IconButton(onClick = { searchText = ""; searchDebounced = "" }) {
                        Icon(Icons.Default.Close, "Очистить", tint = mist)
                    }
                }
            }
        )
        // The target list changes whenever any filter value does, giving a cross-fade between
        // result sets; the content reads the current shown list rather than the target state.
        AnimatedContent(
            targetState = listOf(tab, filterIndex, sort, category, activeQuery, mapOnly),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "pulse-list"
        ) {
            // With nothing in force but the active section, and events in the feed, an empty
            // result goes to the list, whose own empty item (EmptyStateItem) says so.
            val quiet = tab == 0 && events.isNotEmpty() && activeQuery.isEmpty() && sort != 1 && category == null && !mapOnly && filterIndex == 0
            if (shown.isEmpty() && !quiet) {
            // The first matching branch wins, so the message names the most specific cause. For
            // example, an active-tab "Рядом" sort with a category selected shows the nearby
            // message, because that branch comes before the category check.
            when {
                events.isEmpty() -> EmptyState(Icons.Default.Satellite, "Переживаем непогоду", "Проверьте подключение или откройте другую вкладку.")
                tab == 1 && activeQuery.isNotEmpty() -> EmptyState(Icons.Default.History, "По запросу в архиве ничего нет", "Попробуйте короче или другое слово.")
                tab == 1 -> EmptyState(Icons.Default.History, "Архив пока пуст", "Завершённые события появятся здесь.")
                activeQuery.isNotEmpty() -> EmptyState(Icons.Default.Search, "По запросу ничего нет", "Попробуйте короче или другое слово.")
                sort == 1 -> EmptyState(Icons.Default.Place, "Рядом пока пусто", "Нужен старт не из «По городу».")
                category != null -> EmptyState(Icons.Default.Category, "В этой категории пусто", "Попробуйте другую категорию.")
                mapOnly -> EmptyState(Icons.Default.Layers, "Мало точек на карте", "Выключите фильтр «На карте» или перейдите во вкладку «Карта».")
                filterIndex != 0 -> EmptyState(Icons.Default.Info, "Ничего не найдено", "Измените фильтр или обновите ленту.")
            }
        } else {
            // The cards (one open at a time), the archive's «Показать ещё», the banner slots and
            // the scroll bar; «на карте» on a card goes to onEventClick with the feed's event.
            PulseTabContent(
                activeQuery, events, shown, sorted, canLoadMore, listState, onEventClick, expandedId,
                rememberUpdatedState(seenIds), section, sortState, archiveVisible, model, ink, mist, panel, line,
                rememberUpdatedState(darkTheme), source, categoryFilter, onMapOnly,
            )
        }
        }
        // Picking any row in the dialog sets the category and closes it; the dismiss and "Закрыть"
        // actions close it without changing the filter.
        if (showDialog) {
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    TextButton(onClick = { showDialog = false }) { Text("Закрыть") }
                },
                title = { Text("Фильтр по категории", style = MaterialTheme.typography.bodyMedium) },
                text = { PulseCategoryPicker(panel, line, categories, categoryFilter, categoryPickerOpen, ink)() }
            )
        }
    }
}

/*
 * Wraps reads and writes of Compose snapshot state in one-line top-level functions, named after
 * the settings, places, pulse, profile, map and nearby-address areas. Each reader returns the
 * current value of the State passed in. When a reader is called during composition, that State
 * becomes a dependency of the calling scope, so a later write recomposes that scope. Each setter
 * stores its argument into the given MutableState, MutableIntState or MutableFloatState, which is
 * the write that triggers those recompositions. The caller owns every State object and no state is
 * held here, and the functions add no checks, copies or defaults.
 */
// Small helpers that read values out of Compose State objects and write values into mutable state.

private fun settingsFlagA(state: State<Boolean>) = state.value

/**
 * Returns the Float exactly as held, with no clamping, so a scale of 0 or a negative number
 * reaches the caller unchanged.
 */
internal fun settingsScale(state: State<Float>) = state.value

internal fun settingsFlagB(state: State<Boolean>) = state.value

/**
 * Reads a RoadMarkStyle, the same type mapTabStyle reads, so both can be given one shared State.
 */
internal fun settingsRoadStyle(state: State<RoadMarkStyle>) = state.value

internal fun settingsFlagC(state: State<Boolean>) = state.value

internal fun settingsIntA(state: State<Int>) = state.value

internal fun settingsIntB(state: State<Int>) = state.value

internal fun settingsString(state: State<String>) = state.value

private fun softAppearAlpha(state: State<Float>) = state.value

internal fun notifyCategoryText(state: State<String>) = state.value

private fun placesTabList(state: State<List<PlaceItem>>) = state.value

private fun placesTabFlagA(state: State<Boolean>) = state.value

private fun placesTabText(state: State<String>) = state.value

internal fun placesTabFlagB(state: State<Boolean>) = state.value

internal fun placesTabFlagC(state: State<Boolean>) = state.value

internal fun placesTabFlagD(state: State<Boolean>) = state.value

internal fun placesTabFlagE(state: State<Boolean>) = state.value

internal fun placesTabFlagF(state: State<Boolean>) = state.value

internal fun placesTabString(state: State<String>) = state.value

internal fun pulseTabEvents(state: State<List<EventItem>>) = state.value

internal fun pulseTabPlaces(state: State<List<PlaceItem>>) = state.value

/**
 * Returns null when the state holds no point; otherwise the two Doubles come back in stored order
 * with no range check.
 */
private fun pulseTabPoint(state: State<Pair<Double, Double>?>) = state.value

private fun pulseTabText(state: State<String>) = state.value

internal fun pulseTabIds(state: State<Set<Int>>) = state.value

internal fun pulseTabFlag(state: State<Boolean>) = state.value

/**
 * Writes through intValue, so the Int goes into the primitive-backed MutableIntState without
 * boxing; setPulseTabIntA, B and C differ only by name.
 */
internal fun setPulseTabIntA(state: MutableIntState, value: Int) { state.intValue = value }

internal fun setPulseTabIntB(state: MutableIntState, value: Int) { state.intValue = value }

internal fun setPulseTabIntC(state: MutableIntState, value: Int) { state.intValue = value }

internal fun setPulseTabTextA(state: MutableState<String>, value: String) { state.value = value }

internal fun setPulseTabTextB(state: MutableState<String>, value: String) { state.value = value }

internal fun setPulseTabTextC(state: MutableState<String>, value: String) { state.value = value }

/**
 * The state allows null but the parameter is a non-null String, so this setter can replace the
 * value but never clear it back to null; setPulseTabTextE and the place-dialog text setters follow
 * the same rule.
 */
internal fun setPulseTabTextD(state: MutableState<String?>, value: String) { state.value = value }

internal fun setPulseTabTextE(state: MutableState<String?>, value: String) { state.value = value }

internal fun setPulseTabIntD(state: MutableIntState, value: Int) { state.intValue = value }

internal fun setPulseTabIntE(state: MutableIntState, value: Int) { state.intValue = value }

private fun profileFlagA(state: State<Boolean>) = state.value

private fun profileText(state: State<String>) = state.value

internal fun profileNameText(state: State<String>) = state.value

internal fun profilePlaces(state: State<List<PlaceItem>>) = state.value

internal fun profileFlagB(state: State<Boolean>) = state.value

internal fun profileFlagC(state: State<Boolean>) = state.value

internal fun setProfileText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Unlike the nullable string setters, this one accepts a null Bitmap, so it can both set and clear
 * the stored image; only the reference is stored.
 */
internal fun setRemoteBitmap(state: MutableState<Bitmap?>, value: Bitmap?) { state.value = value }

internal fun setCityPickerText(state: MutableState<String>, value: String) { state.value = value }

internal fun setPlaceDialogTextA(state: MutableState<String?>, value: String) { state.value = value }

/**
 * Writes through floatValue, again avoiding boxing, with no range limit on the value.
 */
internal fun setPlaceDialogFloat(state: MutableFloatState, value: Float) { state.floatValue = value }

internal fun setPlaceDialogTextB(state: MutableState<String?>, value: String) { state.value = value }

private fun mapTabPlaces(state: State<List<PlaceItem>>) = state.value

/**
 * Returns the held File reference or null; nothing here checks that the file exists.
 */
private fun mapTabFile(state: State<File?>) = state.value

internal fun mapTabEvent(state: State<EventItem?>) = state.value

internal fun mapTabWeather(state: State<WeatherInfo?>) = state.value

internal fun mapTabQuery(state: State<String>) = state.value

internal fun mapTabDark(state: State<Boolean>) = state.value

/**
 * Returns the stored Set without copying; an empty set comes back as is, and mapTabTagsB reads a
 * second State of the same type.
 */
internal fun mapTabTags(state: State<Set<String>>) = state.value

internal fun mapTabTagsB(state: State<Set<String>>) = state.value

internal fun mapTabFlagB(state: State<Boolean>) = state.value

private fun mapTabFlagC(state: State<Boolean>) = state.value

private fun mapTabStyle(state: State<RoadMarkStyle>) = state.value

internal fun mapTabFlagD(state: State<Boolean>) = state.value

private fun mapTabCoords(state: State<Pair<Double, Double>?>) = state.value

private fun mapTabZoom(state: State<Int>) = state.value

/**
 * Null is a possible result, so code using mapTabText, mapTabTitle, mapTabSubtitle and mapTabKey
 * must handle the absent case itself.
 */
internal fun mapTabText(state: State<String?>) = state.value

internal fun mapTabSeenIds(state: State<Set<Int>>) = state.value

internal fun mapTabTitle(state: State<String?>) = state.value

internal fun mapTabSubtitle(state: State<String?>) = state.value

internal fun mapTabFlagE(state: State<Boolean>) = state.value

internal fun mapTabFlagF(state: State<Boolean>) = state.value

private fun mapTabEvents(state: State<List<EventItem>>) = state.value

private fun mapTabIdSet(state: State<Set<Int>>) = state.value

internal fun mapTabKey(state: State<String?>) = state.value

internal fun mapTabCities(state: State<List<CityInfo>>) = state.value

private fun mapTabName(state: State<String?>) = state.value

private fun mapTabPoint(state: State<Pair<Double, Double>?>) = state.value

private fun mapTabValues(state: State<List<Double>>) = state.value

internal fun mapTabCount(state: State<Int>) = state.value

internal fun mapTabAddress(state: State<AddressInfo?>) = state.value

/**
 * Null is accepted, so the stored LatLng can be cleared as well as set; setMapTabTap and
 * setMapTabPair below work the same way.
 */
private fun setMapTabLatLng(state: MutableState<LatLng?>, value: LatLng?) { state.value = value }

internal fun setMapTabTap(state: MutableState<BuildingTap?>, value: BuildingTap?) { state.value = value }

private fun setMapTabInt(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Stores the pair as one value, so the String and its EventItem list change together in a single
 * write.
 */
internal fun setMapTabPair(state: MutableState<Pair<String, List<EventItem>>?>, value: Pair<String, List<EventItem>>?) { state.value = value }

private fun mapTabCitySources(state: State<List<CitySourceItem>>) = state.value

private fun mapTabSource(state: State<String?>) = state.value

internal fun mapTabEventList(state: State<List<EventItem>>) = state.value

internal fun mapTabHazards(state: State<List<HazardAlertItem>>) = state.value

/**
 * Returns a Dp, a density-independent unit, which must be converted with a Density before use as
 * pixels.
 */
internal fun mapTabFeedHeight(state: State<Dp>) = state.value

private fun mapTabFilters(state: State<Set<String>>) = state.value

private fun mapTabNearby(state: State<List<EventItem>>) = state.value

private fun mapTabAlerts(state: State<List<HazardAlertItem>>) = state.value

private fun nearbyActionFlag(state: State<Boolean>) = state.value

internal fun nearbyAddressText(state: State<String>) = state.value

internal fun setNearbyAddressText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Replaces the whole suggestion list in one write; an empty list clears it, since null is not
 * accepted.
 */
internal fun setNearbySuggestions(state: MutableState<List<AddressSuggestion>>, value: List<AddressSuggestion>) { state.value = value }

/**
 * The two Floats come back in stored order, with no check that the first is below the second.
 */
private fun pulseScrollRange(state: State<Pair<Float, Float>>) = state.value

/**
 * Stores the index with no bounds check, so a negative or too-large index is kept as given.
 */
internal fun setSettingsHelpIndex(state: MutableIntState, value: Int) { state.intValue = value }

/*
 * Small parts the screens above call: the settings cards, the pulse empty state, the MIUI hints
 * and their system-settings shortcuts, the support chat's button contents and status titles, and
 * a plain outlined button.
 */
@Composable
internal fun SettingsAppearanceContent(
    model: RadarModel,
    fg: Color,
    subtle: Color,
    isDark: Boolean,
    showGeozones: Boolean,
    lineColor: Color,
    roadMarkStyle: RoadMarkStyle,
    uiScale: Float,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Тёмная тема", Modifier.weight(1f), color = fg)
            Switch(checked = isDark, onCheckedChange = { model.setDark(it) })
        }
        Text("Размер интерфейса", color = subtle, style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(0.85f to "Мельче", 1.0f to "Обычный", 1.15f to "Крупнее").forEach { (scale, label) ->
                val active = abs(uiScale - scale) < 0.01f
                Surface(onClick = { model.setUiScale(scale) }, shape = RoundedCornerShape(999.dp), border = BorderStroke(1.dp, if (active) Gold else lineColor), color = Color.Transparent) {
                    SettingsTabLabelSmall(active, subtle, label)()
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Зоны новостей на карте", Modifier.weight(1f), color = fg)
            Switch(checked = showGeozones, onCheckedChange = { model.setShowNewsAreas(it) })
        }
        Text("Отметка дорог", color = subtle, style = MaterialTheme.typography.labelMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(RoadMarkStyle.DASH to "Пунктир", RoadMarkStyle.SOLID to "Линия", RoadMarkStyle.DOTS to "Точки", RoadMarkStyle.AREA_ONLY to "Только зона").forEach { (style, label) ->
                val active = roadMarkStyle == style
                Surface(onClick = { model.setRoadMarkStyle(style) }, shape = RoundedCornerShape(999.dp), border = BorderStroke(1.dp, if (active) Gold else lineColor), color = Color.Transparent) {
                    SettingsTabLabelMedium(active, subtle, label)()
                }
            }
        }
    }
}

@Composable
internal fun SettingsQuietHoursContent(
    model: RadarModel,
    fg: Color,
    subtle: Color,
    quietHours: Boolean,
    quietStartMinute: Int,
    quietEndMinute: Int,
    lineColor: Color,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Тихие часы", Modifier.weight(1f), color = fg)
            Switch(checked = quietHours, onCheckedChange = { model.setQuietHours(it) })
        }
        if (quietHours) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                QuietClock("С", quietStartMinute, fg, subtle, lineColor, { model.setQuietStartMinute(it) }, Modifier.weight(1f))
                QuietClock("До", quietEndMinute, fg, subtle, lineColor, { model.setQuietEndMinute(it) }, Modifier.weight(1f))
            }
        }
    }
}

@Composable
internal fun SettingsUpdateContent(
    subtle: Color,
    lineColor: Color,
    model: RadarModel,
    fg: Color,
    updateStatus: String,
    onOpenPolicy: () -> Unit,
    isDark: Boolean,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Версия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = fg)
        OutlinedButton(onClick = { model.checkUpdatesManually() }, border = BorderStroke(1.dp, lineColor)) {
            Text("Проверить обновления", color = fg)
        }
        if (updateStatus.isNotBlank()) Text(updateStatus, color = subtle, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onOpenPolicy, contentPadding = PaddingValues(0.dp)) {
            Text("Политика конфиденциальности", color = Gold)
        }
        AboutLinks(isDark)
    }
}

@Composable
internal fun EmptyState(icon: ImageVector, title: String, text: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

// MIUI (Xiaomi) stops background work unless autostart and battery are allowed.
internal fun isMiui(): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

internal fun openBatterySettings(context: Context) {
    runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

// MIUI's autostart list; elsewhere the app's own settings page.
internal fun openAutostartSettings(context: Context) {
    val autostart = Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
    runCatching { context.startActivity(autostart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { openBackgroundSettings(context) }
}

internal fun openBackgroundSettings(context: Context) {
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    runCatching { context.startActivity(details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
internal fun CreateTicketLabel(busy: Boolean) {
    if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color(0xFF1C1608), strokeWidth = 2.dp)
    else Text("Создать обращение")
}

@Composable
internal fun OpenIcon(mist: Color) {
    Icon(Icons.Default.KeyboardArrowRight, "Открыть", tint = mist)
}

internal fun supportStatusTitle(status: String): String = when (status) {
    "open" -> "Открыт"
    "pending" -> "Ждёт агента"
    "closed" -> "Закрыт"
    else -> "Обращение"
}

@Composable
internal fun OutlinedSecondaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier) {
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
