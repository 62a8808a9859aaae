/*
 * Pairs a source label with its URL and an optional kind.
 */
package ru.elviria.app

data class CitySourceItem(val label: String, val url: String, val kind: String = "")
