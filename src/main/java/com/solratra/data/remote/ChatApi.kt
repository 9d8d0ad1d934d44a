/*
 * Turns typed calls for accounts, models, conversations and messages into JSON requests sent
 * through TcpClient, and turns the replies into DTOs. Each request is a JsonObject with an
 * "action" field plus its parameters. Most calls go through post, which parses the reply and
 * raises ApiError when the reply's status is "error". sendMessageStream uses TcpClient.stream
 * instead: it passes each intermediate line's delta to a callback and returns the final line as a
 * JsonObject. The object keeps no session state, so callers pass the token into every
 * authenticated call.
 */
package com.solratra.data.remote

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object ChatApi {
    /**
     * Used only to serialize outgoing requests; replies are read with JsonParser.
     */
    private val gson = Gson()

    /**
     * A reply that parses to anything other than a JSON object raises ServerException. An object
     * whose "status" is "error" raises ApiError carrying "msg", or a default text if "msg" is
     * missing. Any other object, including one with no "status", is returned as success.
     */
    private fun post(obj: JsonObject): JsonObject {
        val resp = TcpClient.request(gson.toJson(obj))
        val root = JsonParser.parseString(resp)
        if (!root.isJsonObject) throw ServerException("响应格式错误")
        val o = root.asJsonObject
        if (o.has("status") && o["status"].asString == "error") {
            throw ApiError(if (o.has("msg")) o["msg"].asString else "未知错误")
        }
        return o
    }

    /**
     * Returns def when the key is absent or JSON null. A numeric primitive comes back in text
     * form, so 5 becomes "5".
     */
    private fun JsonObject.str(key: String, def: String = ""): String =
        if (has(key) && !this[key].isJsonNull) this[key].asString else def

    /**
     * A missing key falls back to a default: "user_type" becomes "user" and "cloud_chat_limit"
     * becomes 3. Other missing strings become "".
     */
    private fun toLoginResult(r: JsonObject) = LoginResult(
        token = r.str("token"),
        userType = r.str("user_type", "user"),
        userId = r.str("user_id"),
        username = r.str("username"),
        nickname = r.str("nickname"),
        cloudLimit = if (r.has("cloud_chat_limit")) r["cloud_chat_limit"].asInt else 3,
    )

    /**
     * The reply is discarded, so the caller learns the outcome only from whether post throws.
     */
    fun ping() { post(JsonObject().apply { addProperty("action", "ping") }) }

    /**
     * The username is added only when it is non-empty. type defaults to "register".
     */
    fun requestCode(email: String, type: String = "register", username: String? = null) {
        post(JsonObject().apply { addProperty("action", "request_code"); addProperty("email", email); addProperty("type", type); if (!username.isNullOrEmpty()) addProperty("username", username) })
    }

    fun findUsername(email: String): String {
        val r = post(JsonObject().apply { addProperty("action", "find_username"); addProperty("email", email) })
        return r.str("username")
    }

    /**
     * Nothing is returned, so a rejected name shows up only as an ApiError thrown from post.
     */
    fun checkUsername(username: String) {
        post(JsonObject().apply { addProperty("action", "check_username"); addProperty("username", username) })
    }

    fun register(username: String, email: String, code: String, password: String, nickname: String): LoginResult {
        val r = post(JsonObject().apply { addProperty("action", "register"); addProperty("username", username); addProperty("email", email); addProperty("code", code); addProperty("password", password); addProperty("nickname", nickname) })
        return toLoginResult(r)
    }

    fun login(username: String, password: String): LoginResult {
        val r = post(JsonObject().apply { addProperty("action", "login"); addProperty("username", username); addProperty("password", password) })
        return toLoginResult(r)
    }

    /**
     * Shares the "login" action with login but identifies the user by email. code and password are
     * each left out when null or empty, so passing neither sends only the email.
     */
    fun loginByEmail(email: String, code: String? = null, password: String? = null): LoginResult {
        val r = post(JsonObject().apply { addProperty("action", "login"); addProperty("email", email); if (!code.isNullOrEmpty()) addProperty("code", code); if (!password.isNullOrEmpty()) addProperty("password", password) })
        return toLoginResult(r)
    }

    fun resetPassword(email: String, code: String, password: String) {
        post(JsonObject().apply { addProperty("action", "reset_password"); addProperty("email", email); addProperty("code", code); addProperty("password", password) })
    }

    fun guestLogin(deviceId: String): LoginResult {
        val r = post(JsonObject().apply { addProperty("action", "guest_login"); addProperty("device_id", deviceId) })
        // The user type is fixed to "guest" and username and nickname are left empty, whatever the
        // reply contains. The cloud limit still defaults to 3.
        return LoginResult(r.str("token"), "guest", r.str("user_id"), "", "", if (r.has("cloud_chat_limit")) r["cloud_chat_limit"].asInt else 3)
    }

    /**
     * As with ping, only a thrown error reports failure.
     */
    fun logout(token: String) { post(JsonObject().apply { addProperty("action", "logout"); addProperty("token", token) }) }

    fun listModels(): List<ModelDto> {
        val r = post(JsonObject().apply { addProperty("action", "list_models") })
        // A missing or non-array "models" gives an empty list instead of an error.
        val arr = r["models"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return arr.map { it.asJsonObject }.map { o -> ModelDto(o.str("id"), o.str("label"), o.str("tags"), o.str("desc")) }
    }

    fun listConversations(token: String): ListConversationsResult {
        val r = post(JsonObject().apply { addProperty("action", "list_conversations"); addProperty("token", token) })
        val arr = r["conversations"]?.takeIf { it.isJsonArray }?.asJsonArray
        // Missing fields take defaults: title "新对话", is_cloud true, timestamps 0, message_count 0.
        // A missing or non-array "conversations" gives an empty list.
        val convs = arr?.map { it.asJsonObject }?.map { o ->
            ConversationDto(
                id = o["id"].asString,
                title = if (o.has("title")) o["title"].asString else "新对话",
                is_cloud = if (o.has("is_cloud")) o["is_cloud"].asBoolean else true,
                updated_at = if (o.has("updated_at")) o["updated_at"].asLong else 0L,
                created_at = if (o.has("created_at")) o["created_at"].asLong else 0L,
                message_count = if (o.has("message_count")) o["message_count"].asInt else 0,
            )
        } ?: emptyList()
        // Counters default to 0 used out of a limit of 3, the same limit default used at login.
        return ListConversationsResult(
            cloudCount = if (r.has("cloud_count")) r["cloud_count"].asInt else 0,
            cloudLimit = if (r.has("cloud_limit")) r["cloud_limit"].asInt else 3,
            conversations = convs,
        )
    }

    fun createConversation(token: String, title: String, isCloud: Boolean): String {
        val r = post(JsonObject().apply { addProperty("action", "create_conversation"); addProperty("token", token); addProperty("title", title); addProperty("is_cloud", isCloud) })
        return r["conversation_id"].asString
    }

    fun getMessages(token: String, conversationId: String, limit: Int = 50): List<MessageDto> {
        val r = post(JsonObject().apply { addProperty("action", "get_messages"); addProperty("token", token); addProperty("conversation_id", conversationId); addProperty("limit", limit) })
        val arr = r["messages"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        // id is null when it is absent or JSON null. reasoning defaults to "" and created_at to 0.
        return arr.map { it.asJsonObject }.map { m -> MessageDto(
            if (m.has("id") && !m["id"].isJsonNull) m["id"].asString else null,
            m["role"].asString, m["content"].asString, m.str("reasoning"), if (m.has("created_at")) m["created_at"].asLong else 0L
        ) }
    }

    fun sendMessage(token: String, conversationId: String, content: String, model: String? = null): String {
        val r = post(JsonObject().apply { addProperty("action", "send_message"); addProperty("token", token); addProperty("conversation_id", conversationId); addProperty("content", content); if (!model.isNullOrEmpty()) addProperty("model", model) })
        // A reply without "reply" gives "" rather than an error.
        return if (r.has("reply")) r["reply"].asString else ""
    }

    fun deleteConversation(token: String, conversationId: String) {
        post(JsonObject().apply { addProperty("action", "delete_conversation"); addProperty("token", token); addProperty("conversation_id", conversationId) })
    }

    fun upgradeConversation(token: String, conversationId: String) {
        post(JsonObject().apply { addProperty("action", "upgrade_conversation"); addProperty("token", token); addProperty("conversation_id", conversationId) })
    }

    fun getUserInfo(token: String): UserInfo {
        val r = post(JsonObject().apply { addProperty("action", "get_user_info"); addProperty("token", token) })
        // cloud_count defaults to 0 and cloud_limit to 3, as in listConversations.
        return UserInfo(r.str("email"), r.str("username"), r.str("nickname"), r.str("avatar_url"),
            if (r.has("cloud_count")) r["cloud_count"].asInt else 0,
            if (r.has("cloud_limit")) r["cloud_limit"].asInt else 3)
    }

    /**
     * Both fields are always sent, so pass the current values for any field that should not
     * change.
     */
    fun updateUserInfo(token: String, nickname: String, avatarUrl: String) {
        post(JsonObject().apply { addProperty("action", "update_user_info"); addProperty("token", token); addProperty("nickname", nickname); addProperty("avatar_url", avatarUrl) })
    }

    /**
     * Streaming form of send_message. It returns the server's final reply object, and onDelta
     * receives text pieces as they arrive.
     */
    fun sendMessageStream(
        token: String, conversationId: String?, content: String, model: String?, thinking: Boolean, webSearch: Boolean,
        imageB64: String?, persist: Boolean,
        history: List<Pair<String, String>>?,
        onDelta: (kind: String, delta: String) -> Unit,
    ): JsonObject {
        // Optional fields are sent only when set. thinking and web_search are sent only when true,
        // so false means the key is absent.
        val obj = JsonObject().apply {
            addProperty("action", "send_message")
            addProperty("token", token)
            if (!conversationId.isNullOrEmpty()) addProperty("conversation_id", conversationId)
            addProperty("content", content)
            if (!model.isNullOrEmpty()) addProperty("model", model)
            if (thinking) addProperty("thinking", true)
            if (webSearch) addProperty("web_search", true)
            if (!imageB64.isNullOrEmpty()) addProperty("image", imageB64)
            // When persist is false, the request carries persist=false and a "history" array of
            // role/content objects from the caller. A null history sends an empty array.
            if (!persist) {
                addProperty("persist", false)
                val arr = JsonArray()
                history?.forEach { (r, c) ->
                    arr.add(JsonObject().apply { addProperty("role", r); addProperty("content", c) })
                }
                add("history", arr)
            }
        }
        // The lambda runs once for each streamed line. The string that stream returns is treated
        // as the final reply.
        val line = TcpClient.stream(gson.toJson(obj)) { l ->
            // Malformed stream lines are skipped
            try {
                val o = JsonParser.parseString(l).asJsonObject
                // A missing, null or empty delta triggers no callback. For example,
                // {"kind":"reasoning","delta":"ab"} calls onDelta("reasoning","ab"), and
                // {"delta":"x"} calls onDelta("content","x").
                val delta = if (o.has("delta") && !o["delta"].isJsonNull) o["delta"].asString else ""
                if (delta.isNotEmpty()) {
                    val kind = if (o.has("kind")) o["kind"].asString else "content"
                    onDelta(kind, delta)
                }
            } catch (e: Exception) {
            }
        }
        // Returned as a raw JsonObject, so callers read its fields themselves.
        return JsonParser.parseString(line).asJsonObject
    }

    /** 编辑第 index 条消息 */
    fun editMessage(token: String, conversationId: String, index: Int, content: String) {
        // index is forwarded unchanged; how it maps onto stored messages depends on the server.
        post(JsonObject().apply { addProperty("action", "edit_message"); addProperty("token", token); addProperty("conversation_id", conversationId); addProperty("index", index); addProperty("content", content) })
    }

    /** 导入对话，返回新对话 ID */
    fun importConversation(token: String, title: String, messages: List<Triple<String, String, String>>): String {
        val arr = JsonArray()
        // Each Triple is read as role, content, reasoning, in that order.
        messages.forEach { (r, c, rs) -> arr.add(JsonObject().apply { addProperty("role", r); addProperty("content", c); addProperty("reasoning", rs) }) }
        val r = post(JsonObject().apply { addProperty("action", "import_conversation"); addProperty("token", token); addProperty("title", title); add("messages", arr) })
        // Gives "" when the reply carries no conversation id.
        return if (r.has("conversation_id")) r["conversation_id"].asString else ""
    }

    fun changePassword(token: String, oldPassword: String, newPassword: String) {
        // The old password goes with the new one in a single request, and any rejection surfaces
        // as ApiError.
        post(JsonObject().apply { addProperty("action", "change_password"); addProperty("token", token); addProperty("old_password", oldPassword); addProperty("new_password", newPassword) })
    }
}
