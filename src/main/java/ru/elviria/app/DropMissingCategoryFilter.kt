/*
 * A null filter is left alone, while an empty category list always clears a filter that is set,
 * since none then matches.
 */
package ru.elviria.app

import androidx.compose.runtime.MutableState

internal fun dropMissingCategoryFilter(
    categories: List<Pair<String, String>>,
    categoryFilter: MutableState<String?>,
) {
    // Drop a filter whose category is no longer in the list
    if (categoryFilter.value != null && categories.none { it.first == categoryFilter.value }) {
        categoryFilter.value = null
    }
}
