/*
 * Keeps a city's feed, map style, tapped-point address and remote images current by launching IO
 * coroutines on viewModelScope and publishing results through shared state flows. Both refreshFeed
 * and lookupAddress capture their input, meaning the city slug or the coordinates, before their
 * network calls. They then compare it with the current state afterwards, so a late response never
 * overwrites state that now belongs to a newer choice. Images go through mediaUrl for the address
 * and fetchImage for a downscaled, cached bitmap.
 */
package ru.elviria.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// This file shows part 9 of the RadarModel class. It covers refreshing the feed and style,
// reverse address lookup, media URLs and image fetching with caching, and a map directory helper.
// Members used here that are declared in other parts:
//   val server: MutableStateFlow<String>
//   val status: MutableStateFlow<String>
//   val styleFile: MutableStateFlow<File>
//   val addressInfo: MutableStateFlow<AddressInfo>
//   val citySlug: MutableStateFlow<String>
//   private val http: OkHttpClient
//   private val imageCache (bitmap cache keyed by URL)
//   fun ensureMap(slug: String = citySlug.value)
//   fun writeStyle(mapDir: File, pmtiles: File): File
//   fun loadEvents(slug: String)
//   fun loadPulseEvents(slug: String)
//   fun loadWeather(slug: String)
//   fun loadTransit(slug: String)
//   fun getText(url: String): String
class RadarModel(application: Application) : AndroidViewModel(application) {

    /**
     * Повторная загрузка городской ленты для уже выбранного города.
     */
    fun refreshFeed() {
        // The slug is read once, before launching, so all four loads target the same city even if
        // the user switches mid-refresh.
        val slug = citySlug.value
        viewModelScope.launch(Dispatchers.IO) {
            try {
                status.value = "Обновляем…"
                // Loads run in sequence, and the first exception skips the rest and reaches the
                // catch below.
                loadEvents(slug)
                loadPulseEvents(slug)
                loadWeather(slug)
                loadTransit(slug)
                // Если город успели переключить, статус уже принадлежит другому городу.
                if (citySlug.value == slug) {
                    status.value = "Лента обновлена"
                    // The success message is cleared after 2.5 s only if nothing else has replaced
                    // it meanwhile.
                    delay(2_500)
                    if (status.value == "Лента обновлена") status.value = ""
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of being reported
                // as a connection error by the generic catch.
                throw error
            } catch (error: Exception) {
                if (citySlug.value == slug) {
                    status.value = error.message ?: "Нет связи с сервером"
                }
            }
        }
    }

    /**
     * Смена темы пересобирает только стиль карты, не трогая PMTiles.
     */
    private fun refreshStyleOnly() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val map = mapDir()
                val slug = citySlug.value
                // The city's own tile archive is preferred, with zelenodolsk.pmtiles as the
                // fallback. If neither exists, the style is left unchanged and no status is shown.
                val pmtiles = listOf(File(map, "$slug.pmtiles"), File(map, "zelenodolsk.pmtiles"))
                    .firstOrNull(File::exists) ?: return@launch
                styleFile.value = writeStyle(map, pmtiles)
            } catch (error: Exception) {
                status.value = error.message ?: "Не удалось сменить тему"
            }
        }
    }

    /**
     * Обратное геокодирование точки карты и поиск организаций рядом с ней.
     */
    fun lookupAddress(lng: Double, lat: Double) {
        // Clearing first lets observers drop the previous point's data while the new requests run.
        addressInfo.value = null
        viewModelScope.launch(Dispatchers.IO) {
            var address = ""
            try {
                val root = JSONObject(getText("${server.value}/api/geocode/reverse?lng=$lng&lat=$lat"))
                val road = root.optString("road", "").trim()
                val house = root.optString("house", "").trim()
                // Road and house are joined when present, so "Lenina" and "5" give "Lenina, 5",
                // and a road alone gives "Lenina". If both are blank, the server's label is used
                // instead.
                address = listOfNotNull(road.takeIf(String::isNotBlank), house.takeIf(String::isNotBlank))
                    .joinToString(", ")
                if (address.isBlank()) address = root.optString("label", "").trim()
            } catch (_: Exception) {
                // Адрес не критичен: организации ниже запрашиваются независимо от него.
            }
            // The address is published right away with orgs still null, so it can show before the
            // second request completes.
            addressInfo.value = AddressInfo(lng, lat, address, null)
            val orgs = try {
                val root = JSONObject(getText("${server.value}/api/geocode/orgs?lng=$lng&lat=$lat"))
                val array = root.optJSONArray("organizations")
                buildList {
                    if (array != null) {
                        for (index in 0 until array.length()) {
                            // Entries that are not objects, or that have a blank name, are skipped
                            // rather than failing the whole list.
                            val item = array.optJSONObject(index) ?: continue
                            val name = item.optString("name", "").trim()
                            if (name.isNotBlank()) {
                                add(
                                    OrgItem(
                                        name = name,
                                        kind = item.optString("kind", "").trim(),
                                        address = item.optString("address", "").trim(),
                                    ),
                                )
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Без ответа сервера показываем пустой список организаций.
                emptyList()
            }
            // Если пользователь за время запросов выбрал другую точку, прежний ответ
            // устаревает. Это защищает от перезаписи свежего состояния запаздывающим
            // запросом.
            val current = addressInfo.value
            // Exact double equality is enough here, because a repeat lookup for the same point
            // passes the same values.
            if (current != null && current.lng == lng && current.lat == lat) {
                addressInfo.value = current.copy(orgs = orgs)
            }
        }
    }

    /**
     * Only an already absolute URL is left untouched; relative paths, with or without
     * a leading slash, are resolved against the configured server.
     */
    fun mediaUrl(image: String): String {
        val value = image.trim()
        if (value.startsWith("https://") || value.startsWith("http://")) return value
        val normalized = value.trimStart('/')
        // "/media/a.jpg" and "a.jpg" both become "<server>/media/a.jpg", so the media prefix is
        // never doubled.
        return if (normalized.startsWith("media/")) "${server.value}/$normalized"
        else "${server.value}/media/$normalized"
    }

    suspend fun fetchImage(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // A cached bitmap is returned without any network call.
        imageCache.get(url)?.let { return@withContext it }
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use {
                if (!it.isSuccessful) return@withContext null
                val bytes = it.body?.bytes() ?: return@withContext null
                if (bytes.isEmpty()) return@withContext null
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds set, only the dimensions are read, which avoids
                // allocating a full-size bitmap.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
                var sampleSize = 1
                val maxSide = 1_200
                // The sample size doubles until both sides fit within 1200. For example, a
                // 4000×3000 image goes 1→2→4 and decodes at about 1000×750.
                while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide) sampleSize *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                // Only successfully decoded bitmaps are cached, so failed URLs are retried on the
                // next call.
                return@withContext BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.also { bitmap ->
                    imageCache.put(url, bitmap)
                }
            }
        } catch (error: Exception) {
            // Any network or decoding exception yields null, the same as a non-success response.
            null
        }
    }

    /**
     * mkdirs runs on every call. It simply returns false when the directory already exists, so
     * callers always get the same path.
     */
    private fun mapDir(): File = File(getApplication<Application>().filesDir, "map").also(File::mkdirs)
}
