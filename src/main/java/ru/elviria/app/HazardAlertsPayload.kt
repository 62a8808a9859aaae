/*
 * Groups hazard alerts into banner entries and history entries.
 */
package ru.elviria.app

data class HazardAlertsPayload(
    val banner: List<HazardAlertItem>,
    val history: List<HazardAlertItem>,
)
