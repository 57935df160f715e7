// Stand-in for the license server, which cannot be reached here: a tiny HTTP server on 127.0.0.1
// that refuses every activation and release the way the server refuses a bad code (403 with a
// JSON reason). Tests point DeviceLicense.serverUrl at it with -Dtortania.license.url.
package cn.tortania.app

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenseServerStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.use { it.readBytes() }
            val body = "{\"error\":\"激活码无效或已被使用\"}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/projects/tortania/v1"

    override fun close() = server.stop(0)
}
