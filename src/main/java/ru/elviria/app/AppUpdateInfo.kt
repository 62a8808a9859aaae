package ru.elviria.app

// Инфо об обновлении приложения: versionCode/versionName — версия, apkUrl/apkSha256 — APK и его хеш,
// rustoreUrl — карточка RuStore.
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val rustoreUrl: String
)
