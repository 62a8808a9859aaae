/*
 * Pairs an alert's text with an age string that callers may omit.
 */
package ru.elviria.app

data class WeatherAlert(val text: String, val age: String = "")
