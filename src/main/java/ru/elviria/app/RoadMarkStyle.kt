/*
 * Defines the road marking styles and maps a stored preference string back to one. fromPref trims
 * and lowercases its input, so " Area " gives AREA_ONLY, while null or unknown text gives DASH.
 */
package ru.elviria.app

enum class RoadMarkStyle(val pref: String) {
    DASH("dash"),
    SOLID("solid"),
    DOTS("dots"),
    AREA_ONLY("area");

    companion object {
        fun fromPref(raw: String?): RoadMarkStyle = when (raw?.trim()?.lowercase()) {
            "solid" -> SOLID
            "dots" -> DOTS
            "area" -> AREA_ONLY
            else -> DASH
        }
    }
}
