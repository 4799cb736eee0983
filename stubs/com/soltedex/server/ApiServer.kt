// Stand-in for the app's API server, which can't be had here: a small HTTP server on 127.0.0.1
// that serves the files of a folder under /files/ (voice, music, avatars) and takes the call
// decline that CallManager posts to /calls/{id}/decline, keeping each one it received.
package com.soltedex.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer(private val pasta: File) : Closeable {

    /** A decline as received: the call's id and the request body (which carries the token). */
    data class Recusa(val callId: String, val corpo: String)

    val recusas: MutableList<Recusa> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** What setConfig's apiBase is set to. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/files/") { ex ->
            val f = File(pasta, ex.requestURI.path.removePrefix("/files/"))
            if (ex.requestMethod == "GET" && f.isFile && f.canonicalPath.startsWith(pasta.canonicalPath)) {
                responder(ex, 200, f.readBytes())
            } else {
                responder(ex, 404, ByteArray(0))
            }
        }
        server.createContext("/calls/") { ex ->
            val m = Regex("^/calls/([^/]+)/decline$").find(ex.requestURI.path)
            if (ex.requestMethod == "POST" && m != null) {
                recusas.add(Recusa(m.groupValues[1], ex.requestBody.readBytes().toString(Charsets.UTF_8)))
                responder(ex, 200, "{}".toByteArray())
            } else {
                responder(ex, 404, ByteArray(0))
            }
        }
        server.start()
    }

    private fun responder(ex: HttpExchange, status: Int, corpo: ByteArray) {
        ex.sendResponseHeaders(status, if (corpo.isEmpty()) -1 else corpo.size.toLong())
        if (corpo.isNotEmpty()) ex.responseBody.use { it.write(corpo) }
        ex.close()
    }

    override fun close() = server.stop(0)
}
