/*
 * Holds the app's fixed setup data: notification category choices, a table of cities with a map
 * center and bounds, and the function that picks the server address. savedServer reads the
 * "server" preference and normalizes it. When the saved value is empty or matches a rejected
 * pattern, it saves the built-in public server in its place and returns it, so later reads find
 * that value already stored. The two collections are read-only values with no shared state.
 */
package ru.elviria.app

import android.content.SharedPreferences

/**
 * Default server address, used both as the value savedServer returns and as the value it writes
 * back to preferences.
 */
private const val PUBLIC_SERVER = "https://radar-server.example"

/**
 * Ordered pairs of a Russian display label and a dotted category key. The broad key "city" is also
 * the first segment of "city.transit" and "city.housing", so both the general key and the specific
 * keys are offered.
 */
val notifyCategoryChoices = listOf(
    "Свет" to "incident.utility.power",
    "Вода" to "incident.utility.water",
    "Тепло" to "incident.utility.heat",
    "Газ" to "incident.utility.gas",
    "Дороги" to "incident.road",
    "ДТП" to "incident.traffic.dtp",
    "Пожары" to "incident.building.fire",
    "Безопасность" to "incident.safety",
    "Транспорт" to "city.transit",
    "ЖКХ" to "city.housing",
    "Город" to "city",
)

/**
 * Keyed by a lowercase, hyphenated city slug. In every entry the first center value lies between
 * bounds[0] and bounds[2], and the second lies between bounds[1] and bounds[3]; for example,
 * Kazan's 49.1221 is within 48.83..49.35 and its 55.7963 is within 55.68..55.92. The first two
 * entries omit supportsGeo, so they take whatever default CityBootProfile declares.
 */
internal val CITY_BOOT = mapOf(
    "zelenodolsk" to CityBootProfile(
        name = "Зеленодольск",
        center = 48.5097 to 55.8478,
        bounds = listOf(48.46, 55.80, 48.56, 55.90),
    ),
    "vasilyevo" to CityBootProfile(
        name = "Васильево",
        center = 48.6789 to 55.8378,
        bounds = listOf(48.64, 55.805, 48.73, 55.87),
    ),
    "volzhsk" to CityBootProfile(
        name = "Волжск",
        center = 48.359 to 55.866,
        bounds = listOf(48.30, 55.83, 48.43, 55.90),
        supportsGeo = true,
    ),
    "kamyshin" to CityBootProfile(
        name = "Камышин",
        center = 45.4152 to 50.0928,
        bounds = listOf(45.35, 50.04, 45.48, 50.15),
        supportsGeo = true,
    ),
    "kazan" to CityBootProfile(
        name = "Казань",
        center = 49.1221 to 55.7963,
        bounds = listOf(48.83, 55.68, 49.35, 55.92),
        supportsGeo = true,
    ),
    "naberezhnye-chelny" to CityBootProfile(
        name = "Набережные Челны",
        center = 52.4034 to 55.7436,
        bounds = listOf(52.15, 55.62, 52.60, 55.80),
        supportsGeo = true,
    ),
    "nizhnekamsk" to CityBootProfile(
        name = "Нижнекамск",
        center = 51.8147 to 55.6366,
        bounds = listOf(51.70, 55.58, 51.95, 55.68),
        supportsGeo = true,
    ),
    "cheboksary" to CityBootProfile(
        name = "Чебоксары",
        center = 47.2489 to 56.1322,
        bounds = listOf(47.05, 56.07, 47.40, 56.20),
        supportsGeo = true,
    ),
    "ulyanovsk" to CityBootProfile(
        name = "Ульяновск",
        center = 48.4033 to 54.3282,
        bounds = listOf(48.20, 54.22, 48.70, 54.42),
        supportsGeo = true,
    ),
    "izhevsk" to CityBootProfile(
        name = "Ижевск",
        center = 53.2045 to 56.8527,
        bounds = listOf(53.05, 56.75, 53.40, 56.95),
        supportsGeo = true,
    ),
    "nizhny-novgorod" to CityBootProfile(
        name = "Нижний Новгород",
        center = 44.0020 to 56.3269,
        bounds = listOf(43.75, 56.20, 44.15, 56.40),
        supportsGeo = true,
    ),
    "samara" to CityBootProfile(
        name = "Самара",
        center = 50.1500 to 53.2000,
        bounds = listOf(49.95, 53.08, 50.40, 53.35),
        supportsGeo = true,
    ),
    "ufa" to CityBootProfile(
        name = "Уфа",
        center = 55.9578 to 54.7388,
        bounds = listOf(55.80, 54.60, 56.15, 54.88),
        supportsGeo = true,
    ),
    "orenburg" to CityBootProfile(
        name = "Оренбург",
        center = 55.0968 to 51.7727,
        bounds = listOf(54.95, 51.70, 55.25, 51.84),
        supportsGeo = true,
    ),
    "omsk" to CityBootProfile(
        name = "Омск",
        center = 73.3686 to 54.9893,
        bounds = listOf(73.15, 54.88, 73.60, 55.10),
        supportsGeo = true,
    ),
)

// Falls back to (and stores) the public server when the saved one is empty, a dev address or plain http.
internal fun savedServer(prefs: SharedPreferences): String {
    // Null and whitespace-only values both become empty. Whitespace is trimmed before slashes, so
    // a value ending in "/ " loses both the space and the slash. The normalized value is returned,
    // but the stored string is not rewritten.
    val raw = prefs.getString("server", null)?.trim()?.trimEnd('/').orEmpty()
    return when {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next call already reads the public server and falls to the else branch.
        raw.isEmpty() -> { prefs.edit().putString("server", PUBLIC_SERVER).apply(); PUBLIC_SERVER }
        "203.0.113.10" in raw || "10.0.2.2" in raw || raw.startsWith("http://") -> {
            prefs.edit().putString("server", PUBLIC_SERVER).apply(); PUBLIC_SERVER
        }
        else -> raw
    }
}
