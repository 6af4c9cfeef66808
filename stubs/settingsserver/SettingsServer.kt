// Stand-in for the settings server, for tests and the example only: an HTTP server on 127.0.0.1 that
// answers GET /<manager id> with that id's settings from settings.json beside this file, and 404 for
// an id it does not know. Point the SDK at it with the system property cas.settings.url = url.
package com.cleversolutions.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class SettingsServer(private val file: File = File("stubs/settingsserver/settings.json")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The query of each request, by parameter. */
    val requests = ArrayList<Map<String, String>>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val id = URLDecoder.decode(exchange.requestURI.path.trim('/'), "UTF-8")
            synchronized(requests) {
                requests.add((exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                })
            }
            val settings = JSONObject(file.readText()).optJSONObject(id)
            val body = settings?.toString()?.toByteArray() ?: ByteArray(0)
            exchange.sendResponseHeaders(if (settings == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }
}
