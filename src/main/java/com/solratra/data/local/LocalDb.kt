/*
 * Stores conversations and their messages in one SQLite database with two tables, linked by
 * messages.conv_local_id to conversations._id through code rather than a declared foreign key.
 * Conversations are listed most recently updated first. Messages are read oldest first, with _id
 * breaking ties on equal created_at, and editMessageAndTruncate uses the same ordering to decide
 * which messages follow an edited one. Callers supply every timestamp. Adding a message does not
 * change its conversation's updated_at, so touchConversation has to be called separately to move
 * that conversation up the list.
 */
package com.solratra.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * When this number is higher than the stored version, onUpgrade runs; it adds messages.reasoning
 * to databases below version 2.
 */
private const val DB_VERSION = 2

/**
 * 本地 SQLite 数据库：保存会话与消息。
 */
class LocalDb(context: Context) :
    SQLiteOpenHelper(context, "solratra.db", null, DB_VERSION) {

    /**
     * A new database gets the full current schema here, including reasoning, so onUpgrade only
     * runs for databases created at an older version.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE conversations(
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                is_cloud INTEGER NOT NULL DEFAULT 0,
                remote_id TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL)"""
        )
        db.execSQL(
            """CREATE TABLE messages(
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                conv_local_id INTEGER NOT NULL,
                role TEXT NOT NULL,
                content TEXT NOT NULL,
                reasoning TEXT DEFAULT '',
                created_at INTEGER NOT NULL)"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        if (oldV < 2) {
            // Any exception from ALTER TABLE is ignored, so an existing reasoning column does not
            // stop the upgrade.
            try { db.execSQL("ALTER TABLE messages ADD COLUMN reasoning TEXT DEFAULT ''") } catch (e: Exception) {}
        }
    }

    // ---- conversations ----
    fun insertConversation(title: String, isCloud: Boolean, remoteId: String?, now: Long): Long {
        val cv = ContentValues().apply {
            put("title", title)
            put("is_cloud", if (isCloud) 1 else 0)
            if (remoteId != null) put("remote_id", remoteId) else putNull("remote_id")
            put("created_at", now)
            put("updated_at", now)
        }
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return writableDatabase.insert("conversations", null, cv)
    }

    fun updateConversationCloud(localId: Long, isCloud: Boolean, remoteId: String?) {
        val cv = ContentValues().apply {
            put("is_cloud", if (isCloud) 1 else 0)
            // A null remoteId writes SQL NULL and clears any stored remote id; it does not leave
            // the old value in place.
            if (remoteId != null) put("remote_id", remoteId) else putNull("remote_id")
        }
        writableDatabase.update("conversations", cv, "_id=?", arrayOf(localId.toString()))
    }

    fun getConversations(): List<LocalConversation> {
        // Sorts by updated_at descending, so the row touched most recently comes first; an empty
        // table gives an empty list.
        val c = readableDatabase.query(
            "conversations", null, null, null, null, null, "updated_at DESC"
        )
        val list = mutableListOf<LocalConversation>()
        while (c.moveToNext()) {
            list.add(
                LocalConversation(
                    id = c.getLong(c.getColumnIndexOrThrow("_id")),
                    title = c.getString(c.getColumnIndexOrThrow("title")),
                    isCloud = c.getInt(c.getColumnIndexOrThrow("is_cloud")) == 1,
                    remoteId = if (c.isNull(c.getColumnIndexOrThrow("remote_id"))) null
                    else c.getString(c.getColumnIndexOrThrow("remote_id")),
                    createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
                    updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"))
                )
            )
        }
        c.close()
        return list
    }

    fun touchConversation(localId: Long, now: Long) {
        // Only updated_at changes, which moves the conversation within the getConversations order.
        val cv = ContentValues().apply { put("updated_at", now) }
        writableDatabase.update("conversations", cv, "_id=?", arrayOf(localId.toString()))
    }

    fun deleteConversation(localId: Long) {
        // No cascade is defined, so the conversation's messages are deleted by conv_local_id
        // before its row is removed.
        writableDatabase.delete("messages", "conv_local_id=?", arrayOf(localId.toString()))
        writableDatabase.delete("conversations", "_id=?", arrayOf(localId.toString()))
    }

    fun deleteMessages(convLocalId: Long) {
        // Removes every message of the conversation but keeps the conversation row.
        writableDatabase.delete("messages", "conv_local_id=?", arrayOf(convLocalId.toString()))
    }

    // ---- messages ----
    fun insertMessage(convLocalId: Long, role: String, content: String, createdAt: Long, reasoning: String = ""): Long {
        val cv = ContentValues().apply {
            put("conv_local_id", convLocalId)
            put("role", role)
            put("content", content)
            put("reasoning", reasoning)
            put("created_at", createdAt)
        }
        return writableDatabase.insert("messages", null, cv)
    }

    /**
     * Sorts by created_at and then _id, so messages with the same timestamp stay in insertion
     * order; the limit keeps the oldest rows, e.g. the first 1000.
     */
    fun getMessages(convLocalId: Long, limit: Int = 1000): List<LocalMessage> {
        val c = readableDatabase.query(
            "messages", null, "conv_local_id=?", arrayOf(convLocalId.toString()),
            null, null, "created_at ASC, _id ASC", limit.toString()
        )
        val list = mutableListOf<LocalMessage>()
        while (c.moveToNext()) list.add(readMessage(c))
        c.close()
        return list
    }

    private fun readMessage(c: Cursor): LocalMessage {
        // getColumnIndex gives -1 when the column is absent, and reasoning then falls back to "",
        // as it does for NULL.
        val rIdx = c.getColumnIndex("reasoning")
        return LocalMessage(
            id = c.getLong(c.getColumnIndexOrThrow("_id")),
            convLocalId = c.getLong(c.getColumnIndexOrThrow("conv_local_id")),
            role = c.getString(c.getColumnIndexOrThrow("role")),
            content = c.getString(c.getColumnIndexOrThrow("content")),
            reasoning = if (rIdx >= 0 && !c.isNull(rIdx)) c.getString(rIdx) else "",
            createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"))
        )
    }

    /** 最近 N 条消息 */
    fun getRecentMessages(convLocalId: Long, limit: Int): List<LocalMessage> {
        // All messages are read and the last limit of them kept. For example, 25 messages with
        // limit 20 gives messages 6 to 25.
        val all = getMessages(convLocalId, Int.MAX_VALUE)
        return if (all.size <= limit) all else all.takeLast(limit)
    }

    /** 编辑某条消息并删除其后的所有消息 */
    fun editMessageAndTruncate(localId: Long, newContent: String) {
        // Reads the message's conversation and timestamp, which define where the truncation
        // starts.
        val c = readableDatabase.query(
            "messages", arrayOf("conv_local_id", "created_at"), "_id=?",
            arrayOf(localId.toString()), null, null, null
        )
        var convId = -1L; var createdAt = 0L
        if (c.moveToFirst()) { convId = c.getLong(0); createdAt = c.getLong(1) }
        c.close()
        // An unknown id leaves convId at -1, so nothing is updated or deleted.
        if (convId < 0) return
        val db = writableDatabase
        val cv = ContentValues().apply { put("content", newContent) }
        db.update("messages", cv, "_id=?", arrayOf(localId.toString()))
        // Removes every message ordered after the edited one: if message 7 has created_at 100,
        // message 9 at 100 and any message at 101 are deleted, and message 5 at 100 is kept.
        db.delete(
            "messages",
            "conv_local_id=? AND (created_at > ? OR (created_at = ? AND _id > ?))",
            arrayOf(convId.toString(), createdAt.toString(), createdAt.toString(), localId.toString())
        )
    }
}
