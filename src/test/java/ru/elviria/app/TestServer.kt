package ru.elviria.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.runner.notification.RunListener
import ru.elviria.server.RadarServer

/**
 * Test-side starter of stubs/server, the replacement of the app's own server: starts it once in
 * this JVM on a free port and points the app at it through the app's own setting
 * (SharedPreferences "radar", key "server"). The JVM trusts its self-signed localhost certificate
 * from the start: TestServerTrust (a Surefire listener, see pom.xml) sets javax.net.ssl.trustStore
 * before any test makes an HTTP client.
 */
object TestServer {
    /** The running server; device(id), places(id) and stat(slug, id, kind) show what the app sent. */
    val server: RadarServer by lazy { trustServer(); System.setProperty("radar.server.data", data.path); RadarServer.start(0) }

    /** What the server serves: a copy of stubs/server/data, which a test may change and put back. */
    val data: File by lazy { File("target/server-data").apply { deleteRecursively(); File("stubs/server/data").copyRecursively(this) } }

    /** https://localhost:PORT */
    val url: String get() = server.url()

    /** Writes the server's URL into the app's settings (before the app reads them); returns it. */
    fun use(context: Context = ApplicationProvider.getApplicationContext()): String =
        url.also { context.getSharedPreferences("radar", Context.MODE_PRIVATE).edit().putString("server", it).commit() }
}

/** Makes the JVM's default trust (javax.net.ssl.trustStore) hold the server's certificate. */
fun trustServer() {
    System.setProperty("javax.net.ssl.trustStore", RadarServer.trust().toString())
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
}

class TestServerTrust : RunListener() {
    init { trustServer() }
}
