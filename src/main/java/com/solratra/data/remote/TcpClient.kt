/*
 * Sends one newline-terminated request per fresh TCP connection and returns a single JSON reply
 * line. request and stream both open a socket via newSocket, write through writePayload, and close
 * the socket in finally whatever the outcome. Blank, OK and non-JSON lines are skipped up to
 * MAX_SKIP_LINES. DENY raises DenyException and end of input raises ServerException. stream also
 * feeds stream-status lines to its callback first.
 */
package com.solratra.data.remote

import com.solratra.Constants
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.min

/**
 * 换行分隔 JSON 的 TCP 协议客户端。
 * 每次请求新建连接；流式响应中 status:stream 行逐行回调，直至最终 JSON。
 */
object TcpClient {
    /** 跳过 OK / 空行 / 非 JSON 行的上限，防止异常流导致无限循环读取。 */
    private const val MAX_SKIP_LINES = 16

    /** 发送（客户端→服务器）节流：超过阈值的载荷分块限速写入 */
    private const val UPLOAD_CHUNK = 16 * 1024
    private const val UPLOAD_BPS = 125_000L
    private const val THROTTLE_THRESHOLD = 256 * 1024

    private fun newSocket(): Socket = Socket().apply {
        connect(InetSocketAddress("chat-host.example", Constants.SERVER_PORT), Constants.CONNECT_TIMEOUT_MS)
        // After the bounded connect, soTimeout makes each readLine throw SocketTimeoutException
        // once READ_TIMEOUT_MS passes without data.
        soTimeout = Constants.READ_TIMEOUT_MS
        // Disables Nagle's algorithm so the short request line goes out without delay.
        tcpNoDelay = true
    }

    private fun reader(s: Socket) =
        BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))

    /** 载荷超过 THROTTLE_THRESHOLD 时按 UPLOAD_CHUNK 分块写入，并按 UPLOAD_BPS 限速。 */
    private fun writePayload(s: Socket, payload: String) {
        // The newline terminates the request, and the threshold check below counts it in the size.
        val bytes = (payload + "\n").toByteArray(Charsets.UTF_8)
        val out = s.getOutputStream()
        if (bytes.size <= THROTTLE_THRESHOLD) {
            out.write(bytes)
            out.flush()
            return
        }
        var off = 0
        while (off < bytes.size) {
            val n = min(UPLOAD_CHUNK, bytes.size - off)
            out.write(bytes, off, n)
            out.flush()
            off += n
            // Pause sized to the chunk: a full 16384-byte chunk sleeps 16384*1000/125000 = 131 ms,
            // while a tiny tail rounds to 0 and is raised to 1 ms.
            Thread.sleep((n * 1000L / UPLOAD_BPS).coerceAtLeast(1L))
        }
    }

    fun request(payload: String): String {
        val s = newSocket()
        try {
            writePayload(s, payload)
            // With allowStream false, a stream-status line is returned as the answer like any
            // other JSON line.
            return readJsonLine(reader(s), allowStream = false)
        } finally {
            try {
                s.close()
            } catch (e: Exception) {
            }
        }
    }

    fun stream(payload: String, onStreamLine: (String) -> Unit): String {
        val s = newSocket()
        try {
            writePayload(s, payload)
            val r = reader(s)
            var skipped = 0
            while (skipped < MAX_SKIP_LINES) {
                val line = r.readLine()
                    ?: throw ServerException("服务器异常（连接被关闭）")
                val t = line.trim()
                if (t.isEmpty() || t == "OK") {
                    skipped++
                    continue
                }
                if (t == "DENY") throw DenyException()
                if (!t.startsWith("{")) {
                    skipped++
                    continue
                }
                // 流式行不计入跳过次数
                if (t.contains("\"status\":\"stream\"")) {
                    // The status is matched as a raw substring of the line, not by parsing the
                    // JSON.
                    onStreamLine(t)
                } else {
                    // The first other JSON line ends the exchange and is returned unparsed.
                    return t
                }
            }
            // Reached only after MAX_SKIP_LINES skipped lines with no final JSON.
            throw ServerException("服务器响应格式异常")
        } finally {
            try {
                s.close()
            } catch (e: Exception) {
            }
        }
    }

    private fun readJsonLine(reader: BufferedReader, allowStream: Boolean): String {
        var skipped = 0
        while (skipped < MAX_SKIP_LINES) {
            val line = reader.readLine()
                ?: throw ServerException("服务器异常（连接被关闭）")
            val t = line.trim()
            if (t.isEmpty()) {
                skipped++
                continue
            }
            if (t == "OK") {
                skipped++
                continue
            }
            if (t == "DENY") throw DenyException()
            if (!t.startsWith("{")) {
                skipped++
                continue
            }
            // When allowed, stream lines are dropped without counting toward the skip limit.
            if (allowStream && t.contains("\"status\":\"stream\"")) continue
            return t
        }
        throw ServerException("服务器响应格式异常")
    }
}
