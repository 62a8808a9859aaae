/*
 * Draws the body of a city picker dialog: a search field bound to a shared query state, then a
 * scrollable list of cities. The lists it shows arrive ready-made through the constructor, so this
 * code only renders them and never filters or sorts them itself. Pinned cities come first under
 * their own heading, then every letter group in key order, with each city as a row. Tapping a row
 * reports its slug and then closes the dialog, while the pin control only reports the slug.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.SortedMap

class CityPickerDialogContent(private val cities: List<CityInfo>, private val mist: Color, private val query: MutableState<String>, private val pinnedCities: List<CityInfo>, private val letterGroups: SortedMap<String, List<CityInfo>>, private val filtered: List<CityInfo>, private val selectedSlug: String, private val ink: Color, private val onSelect: (String) -> Unit, private val onDismiss: () -> Unit, private val onTogglePin: (String) -> Unit) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The search query is capped at 40 characters.
            OutlinedTextField(value = query.value, onValueChange = remember<(String) -> Unit> {{
                // A longer paste is cut here, so a 50-character input leaves only the first 40
                // characters in the state the caller reads.
                query.value = it.take(40)
            }}, modifier = Modifier.fillMaxWidth(), placeholder = {
                Text(text = "Поиск города", color = mist)
            }, leadingIcon = {
                Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = mist)
            }, singleLine = true)
            // An empty source list shows a not-loaded message instead of the list, unlike the
            // empty filter result handled further down.
            if (cities.isEmpty()) {
                Text(text = "Список городов пока не загружен", color = mist)
            } else {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (pinnedCities.isNotEmpty()) {
                        Text(text = "Закреплённые", color = mist, style = MaterialTheme.typography.labelLarge)
                        for (city in pinnedCities) {
                            // The row lambdas are remembered with their inputs as keys, so a new
                            // callback or city builds a new lambda, and selection reports the slug
                            // before dismissing.
                            CityPickerRow(city, city.slug == selectedSlug, true, mist, ink, remember(onSelect, city, onDismiss) {{
                                onSelect(city.slug)
                                onDismiss()
                            }}, remember(onTogglePin, city) {{
                                onTogglePin(city.slug)
                            }})
                        }
                    }
                    // A SortedMap iterates keys in ascending order, so the letter headers come out
                    // sorted.
                    for ((key, group) in letterGroups) {
                        Text(text = key, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp), color = Gold, style = MaterialTheme.typography.labelLarge)
                        for (city in group) {
                            // Rows here pass false for the pinned flag, while the pinned section
                            // above passes true.
                            CityPickerRow(city, city.slug == selectedSlug, false, mist, ink, remember(onSelect, city, onDismiss) {{
                                onSelect(city.slug)
                                onDismiss()
                            }}, remember(onTogglePin, city) {{
                                onTogglePin(city.slug)
                            }})
                        }
                    }
                    // This is placed after the groups, so pinned cities can still appear above
                    // this message.
                    if (filtered.isEmpty()) {
                        Text(text = "Ничего не найдено", modifier = Modifier.padding(vertical = 12.dp), color = mist)
                    }
                }
            }
        }
    }
}
