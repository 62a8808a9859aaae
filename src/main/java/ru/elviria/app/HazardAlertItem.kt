/*
 * Holds one hazard alert with its scope, kind, status, times and source.
 */
package ru.elviria.app

data class HazardAlertItem(
    val id: Int,
    val scope: String,
    val kind: String,
    val title: String,
    val active: Boolean,
    val startedAt: String,
    val endedAt: String,
    val sourceUrl: String,
)
