package ru.elviria.app

// Инфо об обновлении приложения: versionCode/versionName — версия, apkUrl/apkSha256 — APK и его хеш,
// rustoreUrl — карточка RuStore, whatsNew — что нового (whats_new).
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val rustoreUrl: String,
    val whatsNew: String = "",
) {
    /**
     * Ссылка для кнопки «Обновить»: карточка RuStore; без неё — прямой APK, если приложение
     * ставили не из RuStore. null, когда ни одна ссылка не абсолютная.
     */
    fun storeUrlFor(installedFromRustore: Boolean): String? =
        rustoreUrl.takeIf { it.startsWith("http") }
            ?: apkUrl.takeIf { !installedFromRustore && it.startsWith("http") }
}
