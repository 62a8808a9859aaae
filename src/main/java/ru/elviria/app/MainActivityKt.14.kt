/*
 * Wraps reads and writes of Compose snapshot state in one-line top-level functions, named after
 * the settings, places, pulse, profile, map and nearby-address areas. Each reader returns the
 * current value of the State passed in. When a reader is called during composition, that State
 * becomes a dependency of the calling scope, so a later write recomposes that scope. Each setter
 * stores its argument into the given MutableState, MutableIntState or MutableFloatState, which is
 * the write that triggers those recompositions. The caller owns every State object and no state is
 * held here, and the functions add no checks, copies or defaults.
 */
package ru.elviria.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import java.io.File
import org.maplibre.android.geometry.LatLng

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
private fun setPulseTabIntA(state: MutableIntState, value: Int) { state.intValue = value }

private fun setPulseTabIntB(state: MutableIntState, value: Int) { state.intValue = value }

private fun setPulseTabIntC(state: MutableIntState, value: Int) { state.intValue = value }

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
internal fun setremoteState(state: MutableState<Bitmap?>, value: Bitmap?) { state.value = value }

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

internal fun mapTabFlagA(state: State<Boolean>) = state.value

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

internal fun mapTabIds(state: State<Set<Int>>) = state.value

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
private fun mapTabBannerHeight(state: State<Dp>) = state.value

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
