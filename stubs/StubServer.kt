// Stands in for the station's and the public data servers (DWD, NOAA) for the tests and the start
// command: serves GET https://<host>/<path> from <root>/<host>/<path>, files only.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer(@Volatile var root: Path) {
    private var server: HttpsServer? = null
    private val seen = Collections.synchronizedList(mutableListOf<String>())

    /** Each request as "<host>/<path>", in arrival order. */
    val requests: List<String>
        get() = synchronized(seen) { seen.toList() }

    fun start(port: Int = 443) {
        val password = "stubpass".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore", "stubs/stubs.p12")).inputStream()
            .use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }

        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                val path = exchange.requestURI.path.removePrefix("/")
                seen += "$host/$path"
                val file = root.resolve(host).resolve(path)
                if (Files.isRegularFile(file)) {
                    val body = Files.readAllBytes(file)
                    exchange.responseHeaders.add("Content-Type", contentType(file.fileName.toString()))
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun contentType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "gif" -> "image/gif"
        "json" -> "application/json; charset=utf-8"
        "html", "php" -> "text/html; charset=utf-8"
        "xml" -> "application/xml; charset=utf-8"
        else -> "text/plain; charset=utf-8"
    }
}
