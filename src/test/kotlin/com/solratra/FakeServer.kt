package com.solratra

import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** A socket of the test's own on the app's server address: each connection gets the next canned answer. */
class FakeServer(private vararg val answers: List<String>) : Closeable {
    val requests = mutableListOf<String>()
    private val socket = ServerSocket().apply {
        // Lets the next test bind the same port right after this one closes.
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 48215))
    }

    init {
        Thread {
            for (lines in answers) {
                val c = try { socket.accept() } catch (e: Exception) { break }
                c.use {
                    // Only the first line of each request is read and kept.
                    synchronized(requests) { requests.add(c.getInputStream().bufferedReader().readLine()) }
                    c.getOutputStream().write(lines.joinToString("") { it + "\n" }.toByteArray())
                }
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()
}
