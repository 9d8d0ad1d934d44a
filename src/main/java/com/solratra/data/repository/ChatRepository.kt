/*
 * Connects the UI to the ChatApi server client and the LocalDb database, running each public
 * method on Dispatchers.IO and reading the session token from Prefs. Guest, register and login
 * calls save the returned session in Prefs before returning the token, and logout clears it even
 * when the server call fails. Conversations are always returned from local rows, and cloud ones
 * also carry a remoteId. For a cloud conversation with a session, message reads and edits pull the
 * server copy and overwrite the local messages, while local conversations live only in LocalDb.
 */
package com.solratra.data.repository

import android.content.Context
import android.provider.Settings
import com.solratra.Constants
import com.solratra.data.local.LocalDb
import com.solratra.data.local.LocalMessage
import com.solratra.data.remote.ChatApi
import com.solratra.data.remote.ModelDto
import com.solratra.util.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatRepository(context: Context) {
    private val appContext = context.applicationContext
    private val db = LocalDb(appContext)

    /**
     * Prefixes the ANDROID_ID with "android_". When the system returns null or empty, the current
     * time in milliseconds is used instead, so in that case each call gives a different value.
     */
    private fun deviceId(): String {
        val id = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        return if (id.isNullOrEmpty()) "android_" + System.currentTimeMillis() else "android_" + id
    }

    // ---------- 账号 ----------
    suspend fun guestLogin(): String = withContext(Dispatchers.IO) {
        val r = ChatApi.guestLogin(deviceId())
        // The literal "guest" is stored, with null and empty values in the slots where the account
        // calls pass email, nickname and username. cloudLimit comes from the server response.
        Prefs.saveSession(appContext, r.token, r.userId, "guest", null, r.cloudLimit, "", null)
        r.token
    }

    suspend fun sendCode(email: String, type: String, username: String? = null): Unit = withContext(Dispatchers.IO) {
        ChatApi.requestCode(email, type, username)
    }

    /** 找回账号 */
    suspend fun findUsername(email: String): String = withContext(Dispatchers.IO) {
        ChatApi.findUsername(email)
    }

    /** 重置密码 */
    suspend fun resetPassword(email: String, code: String, password: String): Unit = withContext(Dispatchers.IO) {
        ChatApi.resetPassword(email, code, password)
    }

    suspend fun register(username: String, email: String, code: String, password: String, nickname: String): String =
        withContext(Dispatchers.IO) {
            val r = ChatApi.register(username, email, code, password, nickname)
            Prefs.saveSession(appContext, r.token, r.userId, "account", email, r.cloudLimit, r.nickname, r.username)
            r.token
        }

    suspend fun login(username: String, password: String): String = withContext(Dispatchers.IO) {
        val r = ChatApi.login(username, password)
        // The returned username is passed in the slot where register passes the email.
        Prefs.saveSession(appContext, r.token, r.userId, "account", r.username, r.cloudLimit, r.nickname, r.username)
        r.token
    }

    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        val t = Prefs.getToken(appContext)
        if (t != null) {
            // A server logout failure is swallowed, so the session in Prefs is still cleared
            // below.
            try {
                ChatApi.logout(t)
            } catch (_: Exception) {
            }
        }
        Prefs.logout(appContext)
    }

    suspend fun getModels(): List<ModelDto> = withContext(Dispatchers.IO) { ChatApi.listModels() }

    // ---------- 对话列表 ----------
    /** 获取对话列表：把本地没有的云端对话补进本地，返回本地的统一 Conversation 列表 */
    suspend fun getConversations(): List<Conversation> = withContext(Dispatchers.IO) {
        val token = Prefs.getToken(appContext)
        if (token != null) {
            try {
                val remote = ChatApi.listConversations(token)
                // Timestamps in this class are Unix seconds. Imported remote conversations get the
                // time of this sync as updatedAt.
                val now = System.currentTimeMillis() / 1000
                for (d in remote.conversations) {
                    // A remote conversation is inserted only when no local row already has its id
                    // as remoteId, so repeated calls add no duplicates. A network error is
                    // swallowed and the local list is returned as it is.
                    if (db.getConversations().none { it.remoteId == d.id }) {
                        db.insertConversation(d.title, d.is_cloud, d.id, now)
                    }
                }
            } catch (_: Exception) {
            }
        }
        db.getConversations().map { Conversation(it.id, it.title, it.isCloud, it.remoteId, it.updatedAt) }
    }

    suspend fun getCloudCount(): Int = withContext(Dispatchers.IO) {
        val t = Prefs.getToken(appContext)
        // Unlike getConversations, a network error here reaches the caller. With no token the
        // count is 0.
        if (t != null) ChatApi.listConversations(t).cloudCount else 0
    }

    /** 新建对话 */
    suspend fun createConversation(title: String, isCloud: Boolean): Conversation = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis() / 1000
        val remoteId = if (isCloud) {
            // The server id is fetched before the local insert, so a failed remote create leaves
            // no local row.
            val t = Prefs.getToken(appContext) ?: throw IllegalStateException("未登录")
            ChatApi.createConversation(t, title, true)
        } else null
        val id = db.insertConversation(title, isCloud, remoteId, now)
        Conversation(id, title, isCloud, remoteId, now)
    }

    /** 本地对话上云：把本地消息一次性导入云端 */
    suspend fun toCloud(conv: Conversation): Conversation = withContext(Dispatchers.IO) {
        // A conversation that already has a remoteId is returned unchanged, with no request.
        if (conv.remoteId != null) return@withContext conv
        val t = Prefs.getToken(appContext) ?: throw IllegalStateException("未登录")
        // Up to 1000 local messages are sent in one import call as (role, content, reasoning)
        // triples.
        val msgs = db.getMessages(conv.localId, 1000).map { Triple(it.role, it.content, it.reasoning) }
        val remoteId = ChatApi.importConversation(t, conv.title, msgs)
        // An empty id from the server counts as failure, and the local row stays local.
        if (remoteId.isEmpty()) throw IllegalStateException("上云失败")
        db.updateConversationCloud(conv.localId, true, remoteId)
        conv.copy(isCloud = true, remoteId = remoteId)
    }

    /** 云端对话下云 */
    suspend fun toLocal(conv: Conversation): Conversation = withContext(Dispatchers.IO) {
        val t = Prefs.getToken(appContext)
        if (conv.remoteId != null && t != null) {
            ChatApi.deleteConversation(t, conv.remoteId)
        }
        // A failed remote delete reaches the caller before the row is converted, so the cloud copy
        // is not merged back in as a second conversation. With no token the row is converted.
        db.updateConversationCloud(conv.localId, false, null)
        conv.copy(isCloud = false, remoteId = null)
    }

    // ---------- 消息 ----------
    /** 拉取某个对话的消息（云端优先，同步一份到本地，本地对话直接读本地） */
    suspend fun getMessages(conv: Conversation): List<LocalMessage> = withContext(Dispatchers.IO) {
        val token = Prefs.getToken(appContext)
        // The fetch comes before the delete, so a failed fetch leaves the cached messages in
        // place. The server copy holds up to 200 messages, and the local read returns up to 1000.
        if (conv.remoteId != null && token != null) {
            // 云端对话：拉取并覆盖本地
            try {
                val remote = ChatApi.getMessages(token, conv.remoteId, 200)
                db.deleteMessages(conv.localId)
                remote.forEach { db.insertMessage(conv.localId, it.role, it.content, it.created_at, it.reasoning) }
            } catch (_: Exception) {
            }
        }
        db.getMessages(conv.localId, 1000)
    }

    /** 流式发送消息（SSE）。
     *  先把【用户消息】存入数据库并调 [onUserSaved]（让界面立刻显示），
     *  再流式生成回答，随到随刷；结束后把【助手回复】存库。
     *  出错时用户消息已在库里，不会丢。
     *  @return 最终回复文本 */
    suspend fun sendMessageStream(
        conv: Conversation,
        content: String,
        model: String,
        thinking: Boolean,
        webSearch: Boolean,
        imageB64: String?,
        onUserSaved: suspend () -> Unit,
        onDelta: (type: String, text: String) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis() / 1000
        // 本地对话才带历史上下文
        val history = if (conv.remoteId == null) {
            db.getRecentMessages(conv.localId, Constants.MAX_HISTORY).map { it.role to it.content }
        } else null

        // 1) 用户消息先落库，界面立刻刷出来（出错时也不丢）
        db.insertMessage(conv.localId, "user", content, now)
        onUserSaved()

        // 2) 流式生成
        val t = Prefs.getToken(appContext) ?: throw IllegalStateException("未登录")
        // persist is true only for cloud conversations. onDelta is handed each streamed piece
        // along with a type string.
        val r = ChatApi.sendMessageStream(
            token = t, conversationId = conv.remoteId, content = content,
            model = model, thinking = thinking, webSearch = webSearch,
            imageB64 = imageB64, persist = conv.remoteId != null,
            history = history, onDelta = onDelta,
        )
        // A missing or JSON-null reply or reasoning field becomes an empty string.
        val reply = if (r.has("reply") && !r.get("reply").isJsonNull) r.get("reply").asString else ""
        val reasoning = if (r.has("reasoning") && !r.get("reasoning").isJsonNull) r.get("reasoning").asString else ""

        // 3) 助手回复存库
        if (reply.isNotEmpty()) {
            // The reply is stamped one second after the user message (user at 1000, reply at
            // 1001), so the two rows never share a timestamp. An empty reply stores nothing and
            // leaves updatedAt unchanged.
            db.insertMessage(conv.localId, "assistant", reply, now + 1, reasoning)
            db.touchConversation(conv.localId, now + 1)
        }
        reply
    }

    /** 编辑一条消息并裁剪其后的消息，返回最新的消息列表 */
    suspend fun editMessage(
        conv: Conversation,
        messageLocalId: Long,
        index: Int,
        newContent: String,
    ): List<LocalMessage> = withContext(Dispatchers.IO) {
        val t = Prefs.getToken(appContext)
        if (conv.remoteId != null && t != null) {
            // The server edit finds the message by index, while the local branch uses
            // messageLocalId. Errors here are not caught, unlike in getMessages. The refetched
            // list (up to 200 messages) replaces the local messages.
            ChatApi.editMessage(t, conv.remoteId, index, newContent)
            // 重新拉取云端消息覆盖本地
            val remote = ChatApi.getMessages(t, conv.remoteId, 200)
            db.deleteMessages(conv.localId)
            remote.forEach { db.insertMessage(conv.localId, it.role, it.content, it.created_at, it.reasoning) }
        } else {
            // 本地：直接改并裁剪
            db.editMessageAndTruncate(messageLocalId, newContent)
        }
        db.getMessages(conv.localId, 1000)
    }

    /** 删除对话 */
    suspend fun deleteConversation(conv: Conversation): Unit = withContext(Dispatchers.IO) {
        val t = Prefs.getToken(appContext)
        if (conv.remoteId != null && t != null) {
            // Server delete errors are ignored, so the local row is always deleted. In toLocal, by
            // contrast, they reach the caller.
            try {
                ChatApi.deleteConversation(t, conv.remoteId)
            } catch (_: Exception) {
            }
        }
        db.deleteConversation(conv.localId)
    }

    /**
     * 修改密码
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): Unit = withContext(Dispatchers.IO) {
        val t = Prefs.getToken(appContext) ?: throw IllegalStateException("未登录")
        // An error from changePassword is thrown before logout runs, so a failed change keeps the
        // session.
        ChatApi.changePassword(t, oldPassword, newPassword)
        // 改密成功后结束会话，登录页才不会跳回主界面
        logout()
    }
}
