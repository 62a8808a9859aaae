/*
 * Starts the app by asking for notification permission where needed, then showing the main Compose
 * screen; if that fails, it logs the error, saves a crash report in app storage and shows a
 * fallback screen.
 */
package ru.elviria.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Notification permission is requested at runtime only from Android 13 (API 33), so older
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 41)
            }
        }
        runCatching {
            setContent {
                ElviriaApp()
            }
        }.onFailure { e ->
            // логируем исключение целиком, не только message
            Log.e("MainActivity", "setContent failed: ${e.message}", e)
            // Wrapped on its own so a file error cannot stop the fallback screen from being set.
            runCatching {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                File(filesDir, "last_crash.txt").writeText("${System.currentTimeMillis()}\nversion=1.0.6 (29)\n$sw")
            }
            setContent { SafeModeScreen() }
        }
    }
}
