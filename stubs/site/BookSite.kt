/*
 * Stand-in of a book web site, which can't be had here: serves the files of a folder over HTTP on
 * 127.0.0.1 with a free port. url is the base that the example and tests hand to the plug-in.
 */
package site

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

class BookSite(private val root: File = File("example/site")) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            val type = if (file.extension == "json") "application/json" else "text/html"
            exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
