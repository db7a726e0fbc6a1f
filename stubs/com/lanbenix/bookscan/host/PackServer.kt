// Stand-in for the language-pack download server: plain HTTP on 127.0.0.1 at a port of its
// choosing, serving books-<lang>.zip (the stand-in pack) for the languages it holds and 404 for
// the others, with Content-Length so the download's progress moves. Tests point the app at it
// through the bookscan.packs.url property.
package com.lanbenix.bookscan.host

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

class PackServer(private val languages: Set<String> = setOf("en")) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pack by lazy { StandInPack.zip() }

    /** The format that bookscan.packs.url takes, %s standing for the language. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/books-%s.zip"

    init {
        server.createContext("/") { exchange ->
            val lang = Regex("/books-(\\w+)\\.zip").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
            if (lang in languages) {
                exchange.sendResponseHeaders(200, pack.size.toLong())
                // In chunks with short pauses, as a network would, so the progress can be seen.
                exchange.responseBody.use { body ->
                    pack.asList().chunked(pack.size / 10 + 1).forEach { chunk ->
                        body.write(chunk.toByteArray())
                        body.flush()
                        Thread.sleep(50)
                    }
                }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
