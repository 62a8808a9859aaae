/*
 * Groups a nullable temperature, banner text, a list of alerts and an update time string that
 * callers may omit.
 */
package ru.elviria.app

data class WeatherInfo(val temperature: Double?, val banner: String, val alerts: List<WeatherAlert>, val updatedAt: String = "")
