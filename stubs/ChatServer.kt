/*
 * Stand-in for SolraTra's chat server, which can't be had here. It speaks the app's protocol
 * (TcpClient, ChatApi): one newline-delimited JSON request per connection, one compact JSON reply
 * line, or stream lines and then a final line for send_message. Accounts, sessions, mailed codes
 * and conversations live in memory; codes are "mailed" by printing them. No language model runs
 * here: a reply is composed from the request it answers.
 */
package com.solratra.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import kotlin.random.Random

class ApiFailure(msg: String) : Exception(msg)

class ChatServer(private val port: Int = 48215) {
    class User(val id: String, val username: String, val email: String, var password: String,
               var nickname: String, val guest: Boolean, var avatarUrl: String = "")
    class Msg(val id: String, val role: String, var content: String, val reasoning: String, val createdAt: Long)
    class Conv(val id: String, val owner: String, var title: String, var isCloud: Boolean,
               val createdAt: Long, var updatedAt: Long, val messages: MutableList<Msg> = mutableListOf())
    class Model(val id: String, val label: String, val tags: String, val desc: String)

    private val gson = Gson()
    private val users = mutableListOf<User>()
    private val guestsByDevice = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, String>()   // "type:email" -> code
    private val convs = mutableListOf<Conv>()
    /** The codes "mailed" so far, newest last: (email, type, code). */
    val mailbox = mutableListOf<Triple<String, String, String>>()
    var models = listOf(
        Model("spark-x2.5-1.7b", "Spark-X2.5 1.7B", "text", "轻量对话模型"),
        Model("spark-x2.5-4b", "Spark-X2.5", "text,thinking", "通用对话模型"),
        Model("xoppaddleocrv16", "PaddleOCR-VL-1.6", "vision", "图片文字识别"),
        Model("xophunyuanocr", "HunyuanOCR", "vision", "图片理解与识别"),
    )
    /** Pause before each stream piece, as a model that is still writing would make. */
    var streamDelayMs = 0L
    private var server: ServerSocket? = null

    fun start(): ChatServer {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        server = s
        Thread {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (e: Exception) { break }
                Thread { serve(c) }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    fun stop() { server?.close() }

    private fun serve(c: Socket) = c.use {
        val line = BufferedReader(InputStreamReader(c.getInputStream(), Charsets.UTF_8)).readLine() ?: return
        val out = c.getOutputStream()
        val write = { o: JsonObject -> out.write((gson.toJson(o) + "\n").toByteArray(Charsets.UTF_8)); out.flush() }
        val reply = try {
            val req = JsonParser.parseString(line).asJsonObject
            if (req.str("action") == "send_message") sendMessage(req, write) else synchronized(this) { handle(req) }
        } catch (e: ApiFailure) {
            JsonObject().apply { addProperty("status", "error"); addProperty("msg", e.message) }
        } catch (e: Exception) {
            JsonObject().apply { addProperty("status", "error"); addProperty("msg", "请求格式错误") }
        }
        write(reply)
    }

    private fun JsonObject.str(key: String): String =
        if (has(key) && !this[key].isJsonNull) this[key].asString else ""

    private fun ok(fill: JsonObject.() -> Unit = {}) = JsonObject().apply { addProperty("status", "ok"); fill() }
    private fun now() = System.currentTimeMillis() / 1000
    private fun fail(msg: String): Nothing = throw ApiFailure(msg)
    private fun limitOf(u: User) = if (u.guest) 3 else 10
    private fun cloudCount(u: User) = convs.count { it.owner == u.id && it.isCloud }

    private fun user(req: JsonObject): User = sessions[req.str("token")] ?: fail("登录已失效，请重新登录")

    private fun conv(req: JsonObject, u: User): Conv =
        convs.firstOrNull { it.id == req.str("conversation_id") && it.owner == u.id } ?: fail("对话不存在")

    private fun session(u: User) = ok {
        val token = UUID.randomUUID().toString()
        sessions[token] = u
        addProperty("token", token)
        addProperty("user_type", if (u.guest) "guest" else "user")
        addProperty("user_id", u.id)
        addProperty("username", u.username)
        addProperty("nickname", u.nickname)
        addProperty("cloud_chat_limit", limitOf(u))
    }

    private fun checkCode(type: String, email: String, code: String) {
        if (code.isEmpty() || codes[type + ":" + email] != code) fail("验证码错误或已过期")
        codes.remove(type + ":" + email)
    }

    private fun handle(req: JsonObject): JsonObject = when (req.str("action")) {
        "ping" -> ok()
        "request_code" -> {
            val email = req.str("email"); val type = req.str("type").ifEmpty { "register" }
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail("邮箱格式错误")
            val taken = users.any { it.email == email }
            if (type == "register" && taken) fail("该邮箱已被注册")
            if (type == "register" && users.any { it.username == req.str("username") }) fail("账户名已被占用")
            if (type == "reset" && !taken) fail("该邮箱未注册")
            val code = "%06d".format(Random.nextInt(1_000_000))
            codes["$type:$email"] = code
            mailbox.add(Triple(email, type, code))
            println("[mail] to $email ($type): 验证码 $code")
            ok()
        }
        "check_username" -> { if (users.any { it.username == req.str("username") }) fail("账户名已被占用"); ok() }
        "register" -> {
            val username = req.str("username"); val email = req.str("email")
            if (users.any { it.username == username }) fail("账户名已被占用")
            if (users.any { it.email == email }) fail("该邮箱已被注册")
            if (req.str("password").length !in 8..30) fail("密码需 8-30 位")
            checkCode("register", email, req.str("code"))
            val u = User("u" + (users.size + 1), username, email, req.str("password"), req.str("nickname").ifEmpty { username }, false)
            users.add(u)
            session(u)
        }
        "login" -> {
            val u = if (req.has("username")) {
                users.firstOrNull { it.username == req.str("username") && it.password == req.str("password") }
                    ?: fail("账户名或密码错误")
            } else {
                val u = users.firstOrNull { it.email == req.str("email") } ?: fail("该邮箱未注册")
                if (!req.has("code") && !req.has("password")) fail("请提供验证码或密码")
                if (req.has("password") && u.password != req.str("password")) fail("邮箱或密码错误")
                if (req.has("code")) codes.remove(codes.entries.firstOrNull { it.key.endsWith(":" + u.email) && it.value == req.str("code") }?.key ?: fail("验证码错误或已过期"))
                u
            }
            session(u)
        }
        "find_username" -> ok { addProperty("username", (users.firstOrNull { it.email == req.str("email") } ?: fail("该邮箱未注册")).username) }
        "reset_password" -> {
            val u = users.firstOrNull { it.email == req.str("email") } ?: fail("该邮箱未注册")
            if (req.str("password").length !in 8..30) fail("密码需 8-30 位")
            checkCode("reset", u.email, req.str("code"))
            u.password = req.str("password")
            ok()
        }
        "guest_login" -> {
            val device = req.str("device_id").ifEmpty { fail("缺少设备标识") }
            session(guestsByDevice.getOrPut(device) { User("g" + (guestsByDevice.size + 1), "", "", "", "", true) })
        }
        "logout" -> { user(req); sessions.remove(req.str("token")); ok() }
        "change_password" -> {
            val u = user(req)
            if (u.password != req.str("old_password")) fail("原密码错误")
            if (req.str("new_password").length !in 8..30) fail("新密码需 8-30 位")
            u.password = req.str("new_password")
            ok()
        }
        "get_user_info" -> {
            val u = user(req)
            ok {
                addProperty("email", u.email); addProperty("username", u.username); addProperty("nickname", u.nickname)
                addProperty("avatar_url", u.avatarUrl); addProperty("cloud_count", cloudCount(u)); addProperty("cloud_limit", limitOf(u))
            }
        }
        "update_user_info" -> {
            val u = user(req)
            u.nickname = req.str("nickname"); u.avatarUrl = req.str("avatar_url")
            ok()
        }
        "list_models" -> ok {
            add("models", JsonArray().apply {
                models.forEach { m -> add(JsonObject().apply { addProperty("id", m.id); addProperty("label", m.label); addProperty("tags", m.tags); addProperty("desc", m.desc) }) }
            })
        }
        "list_conversations" -> {
            val u = user(req)
            ok {
                add("conversations", JsonArray().apply {
                    convs.filter { it.owner == u.id }.sortedByDescending { it.updatedAt }.forEach { c ->
                        add(JsonObject().apply {
                            addProperty("id", c.id); addProperty("title", c.title); addProperty("is_cloud", c.isCloud)
                            addProperty("updated_at", c.updatedAt); addProperty("created_at", c.createdAt); addProperty("message_count", c.messages.size)
                        })
                    }
                })
                addProperty("cloud_count", cloudCount(u)); addProperty("cloud_limit", limitOf(u))
            }
        }
        "create_conversation", "import_conversation" -> {
            val u = user(req)
            val cloud = !req.has("is_cloud") || req["is_cloud"].asBoolean
            if (cloud && cloudCount(u) >= limitOf(u)) fail("云端对话已达上限（${limitOf(u)}）")
            val t = now()
            val c = Conv(UUID.randomUUID().toString(), u.id, req.str("title").ifEmpty { "新对话" }, cloud, t, t)
            req["messages"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { e ->
                val m = e.asJsonObject
                c.messages.add(Msg(UUID.randomUUID().toString(), m.str("role"), m.str("content"), m.str("reasoning"), t))
            }
            convs.add(c)
            ok { addProperty("conversation_id", c.id) }
        }
        "delete_conversation" -> { convs.remove(conv(req, user(req))); ok() }
        "upgrade_conversation" -> {
            val u = user(req); val c = conv(req, u)
            if (!c.isCloud && cloudCount(u) >= limitOf(u)) fail("云端对话已达上限（${limitOf(u)}）")
            c.isCloud = true
            ok()
        }
        "get_messages" -> {
            val c = conv(req, user(req))
            val limit = if (req.has("limit")) req["limit"].asInt else 50
            ok {
                add("messages", JsonArray().apply {
                    c.messages.takeLast(limit).forEach { m ->
                        add(JsonObject().apply {
                            addProperty("id", m.id); addProperty("role", m.role); addProperty("content", m.content)
                            addProperty("reasoning", m.reasoning); addProperty("created_at", m.createdAt)
                        })
                    }
                })
            }
        }
        "edit_message" -> {
            val c = conv(req, user(req))
            val index = req["index"].asInt
            if (index !in c.messages.indices) fail("消息不存在")
            c.messages[index].content = req.str("content")
            while (c.messages.size > index + 1) c.messages.removeAt(c.messages.size - 1)
            c.updatedAt = now()
            ok()
        }
        else -> fail("未知操作")
    }

    /** Streams a reply composed from the request, then answers with the whole of it. */
    private fun sendMessage(req: JsonObject, write: (JsonObject) -> Unit): JsonObject {
        val content = req.str("content")
        val persist = !req.has("persist") || req["persist"].asBoolean
        val (u, c) = synchronized(this) {
            val u = user(req)
            u to if (persist && req.has("conversation_id")) conv(req, u) else null
        }
        val model = if (!req.has("model")) models.first() else models.firstOrNull { it.id == req.str("model") } ?: fail("未知模型")
        val thinking = req.has("thinking") && req["thinking"].asBoolean
        val web = req.has("web_search") && req["web_search"].asBoolean
        val image = req.str("image")
        if (image.isNotEmpty() && "vision" !in model.tags) fail("该模型不支持图片")
        val imageBytes = if (image.isEmpty()) 0 else Base64.getDecoder().decode(image.substringAfter(",")).size
        val history = if (persist) 0 else req["history"]?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0
        val reasoning = if (!thinking) "" else
            "用户发来 ${content.length} 个字" + (if (imageBytes > 0) "和一张图片" else "") + "，先理解问题，再组织回答。"
        val reply = buildString {
            append("## ${model.label} 的回复\n")
            append("> ${content.ifEmpty { "（无文字）" }}\n")
            append("- 联网搜索：${if (web) "开" else "关"}\n")
            append("- 历史消息：$history 条\n")
            if (imageBytes > 0) append("- 图片：$imageBytes 字节\n")
            append("你说的是 **${content.ifEmpty { "一张图片" }}**。")
        }
        for ((kind, text) in listOf("reasoning" to reasoning, "content" to reply)) {
            text.chunked(maxOf(1, text.length / 3 + 1)).forEach { piece ->
                Thread.sleep(streamDelayMs)
                write(JsonObject().apply { addProperty("status", "stream"); addProperty("kind", kind); addProperty("delta", piece) })
            }
        }
        if (c != null) synchronized(this) {
            val t = now()
            c.messages.add(Msg(UUID.randomUUID().toString(), "user", content, "", t))
            c.messages.add(Msg(UUID.randomUUID().toString(), "assistant", reply, reasoning, t + 1))
            c.updatedAt = t + 1
        }
        return ok { addProperty("reply", reply); addProperty("reasoning", reasoning) }
    }
}

fun main() {
    ChatServer().start()
    println("SolraTra chat server stand-in listening on 127.0.0.1:48215")
    Thread.currentThread().join()
}
