/*
 * Tests ChatApi and its TCP client against FakeServer, which binds the address the client connects
 * to and answers each connection with canned lines. answering runs one call while a FakeServer is
 * open and closes it afterwards. failure returns whatever that call throws. The tests cover
 * mapping of error replies, defaults for missing fields, skipping of lines the client ignores,
 * DENY and closed connections, streaming deltas, and mapError's messages.
 */
package com.solratra

import com.solratra.data.remote.ApiError
import com.solratra.data.remote.ChatApi
import com.solratra.data.remote.DenyException
import com.solratra.data.remote.ServerException
import com.solratra.ui.viewmodel.mapError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** ChatApi and TcpClient against a socket of the test's own on the app's address. */
class ChatApiTest {
    /**
     * use closes the socket even when the call throws, so the next test can bind the port again.
     */
    private fun <T> answering(vararg lines: String, call: () -> T): T = FakeServer(lines.toList()).use { call() }
    private fun failure(vararg lines: String, call: () -> Unit): Throwable =
        answering(*lines) { runCatching(call).exceptionOrNull()!! }

    @Test
    fun errorStatusBecomesApiError() {
        assertEquals("账户名或密码错误", (failure("""{"status":"error","msg":"账户名或密码错误"}""") { ChatApi.login("a", "b") } as ApiError).code)
        // An error status without a msg field gives the fallback code.
        assertEquals("未知错误", (failure("""{"status":"error"}""") { ChatApi.ping() } as ApiError).code)
    }

    @Test
    fun missingFieldsTakeDefaults() {
        // Missing userType and cloudLimit fall back to "user" and 3, and a conversation missing
        // its fields gets a default title and is_cloud true.
        val login = answering("""{"token":"t","user_id":"1"}""") { ChatApi.login("a", "b") }
        assertEquals("user", login.userType)
        assertEquals(3, login.cloudLimit)
        val list = answering("""{"conversations":[{"id":"c1"}]}""") { ChatApi.listConversations("t") }
        assertEquals("新对话", list.conversations[0].title)
        assertTrue(list.conversations[0].is_cloud)
        assertEquals(0, list.cloudCount)
        assertEquals(3, list.cloudLimit)
        // A null id stays null, and a missing reasoning field reads as an empty string.
        val msgs = answering("""{"messages":[{"id":null,"role":"user","content":"x"}]}""") { ChatApi.getMessages("t", "c1") }
        assertNull(msgs[0].id)
        assertEquals("", msgs[0].reasoning)
    }

    @Test
    fun clientSkipsNoiseRefusesDenyAndClosedConnections() {
        // The "OK", empty and "hello" lines are passed over, and the username comes from the first
        // JSON line.
        assertEquals("u", answering("OK", "", "hello", """{"username":"u"}""") { ChatApi.findUsername("e") })
        // Sixteen "OK" lines ahead of the JSON reply end in the format error instead of a result.
        assertEquals("服务器响应格式异常", failure(*Array(16) { "OK" }, "{}") { ChatApi.ping() }.message)
        assertTrue(failure("DENY") { ChatApi.ping() } is DenyException)
        // With no lines, FakeServer still accepts one connection, reads the request and closes
        // without writing, so the client sees the connection closed.
        assertEquals("服务器异常（连接被关闭）", failure() { ChatApi.ping() }.message)
    }

    @Test
    fun streamLinesReachOnDeltaAndFinalLineReturns() {
        val deltas = mutableListOf<Pair<String, String>>()
        // Two connections: the first gets five stream lines, and the second gets a single ok line.
        val server = FakeServer(listOf(
            """{"status":"stream","kind":"reasoning","delta":"想"}""",
            """{"status":"stream","delta":""}""",
            """{"status":"stream","delta":"答"}""",
            """{"status":"stream",broken""",
            """{"status":"ok","reply":"答"}""",
        ), listOf("""{"status":"ok"}"""))
        server.use {
            val r = ChatApi.sendMessageStream("t", null, "问", null, false, false, null, false, listOf("user" to "早"), { k, d -> deltas.add(k to d) })
            assertEquals("答", r["reply"].asString)
            ChatApi.sendMessageStream("t", "c1", "问", null, false, false, null, true, null, { _, _ -> })
        }
        // Only two callbacks come through: "想" with kind reasoning, then "答" with the missing kind
        // taken as "content". The empty delta and the broken JSON line produce none, and the final
        // ok line is returned.
        assertEquals(listOf("reasoning" to "想", "content" to "答"), deltas)
        // The first call, with false as its eighth argument and a one-item history, sends both
        // keys in this order.
        assertTrue(server.requests[0].contains(""""persist":false,"history":[{"role":"user","content":"早"}]"""))
        // The second call, with true as its eighth argument and a null history, sends neither key.
        assertFalse(server.requests[1].contains("persist") || server.requests[1].contains("history"))
    }

    @Test
    fun mapErrorPerExceptionKind() {
        assertEquals("密码错误", mapError(ApiError("密码错误")))
        assertEquals("服务器繁忙，请稍后再试", mapError(DenyException()))
        assertEquals("坏了", mapError(ServerException("坏了")))
        assertEquals("未知错误", mapError(RuntimeException()))
    }
}
