/*
 * Tests LocalDb's SQLite queries directly on a new database for each test: conversation order,
 * message order and limits, cascading deletes, edit-and-truncate, and opening files in older
 * layouts. Timestamps are passed in explicitly, so ties and orderings are set by the test instead
 * of the clock.
 */
package com.solratra

import android.database.sqlite.SQLiteDatabase
import com.solratra.data.local.LocalDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalDbTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = LocalDb(app)
    @After fun closeDb() = db.close()
    private fun contents(conv: Long) = db.getMessages(conv).map { it.content }

    @Test
    fun conversationsNewestFirstAndTouchMovesUp() {
        val a = db.insertConversation("a", false, null, 100)
        db.insertConversation("b", true, "r1", 200)
        // Conversations come newest first by their last time: b at 200 before a at 100.
        assertEquals(listOf("b", "a"), db.getConversations().map { it.title })
        // Touching a at 300 moves it ahead of b.
        db.touchConversation(a, 300)
        assertEquals(listOf("a", "b"), db.getConversations().map { it.title })
    }

    @Test
    fun deleteConversationRemovesOnlyItsMessages() {
        val a = db.insertConversation("a", false, null, 1)
        val b = db.insertConversation("b", false, null, 1)
        db.insertMessage(a, "user", "x", 1)
        db.insertMessage(b, "user", "y", 1)
        db.deleteConversation(a)
        assertEquals(emptyList<String>(), contents(a))
        assertEquals(listOf("y"), contents(b))
        assertEquals(listOf("b"), db.getConversations().map { it.title })
    }

    @Test
    fun messagesOrderedByTimeThenIdAndRecentKeepsTheLast() {
        val c = db.insertConversation("c", false, null, 1)
        db.insertMessage(c, "user", "second", 5)
        db.insertMessage(c, "user", "third", 5)
        db.insertMessage(c, "user", "first", 3)
        // Messages sort by time, then by insert id: "first" at 3, then "second" and "third", both
        // at 5, in insert order.
        assertEquals(listOf("first", "second", "third"), contents(c))
        // The two most recent messages come back in chronological order, and a limit of 20 returns
        // all three.
        assertEquals(listOf("second", "third"), db.getRecentMessages(c, 2).map { it.content })
        assertEquals(3, db.getRecentMessages(c, 20).size)
    }

    @Test
    fun editTruncatesByTimeAndIdAndIgnoresUnknownIds() {
        val c = db.insertConversation("c", false, null, 1)
        db.insertMessage(c, "user", "earlier", 400)
        val edited = db.insertMessage(c, "user", "old", 500)
        db.insertMessage(c, "assistant", "same second", 500)
        db.insertMessage(c, "assistant", "later", 600)
        // An id that matches no message changes nothing.
        db.editMessageAndTruncate(9999, "nothing")
        assertEquals(4, contents(c).size)
        db.editMessageAndTruncate(edited, "new")
        // Editing the message at 500 replaces its content and removes later rows: the other
        // message at 500 has a higher id and goes too, and the one at 600 goes as well.
        assertEquals(listOf("earlier", "new"), contents(c))
    }

    @Test
    fun upgradesVersionOneAndReadsWithoutReasoningColumn() {
        // Deletes any existing file and builds the two tables without a reasoning column, one
        // message row and the given schema version.
        fun oldDb(version: Int) = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("solratra.db").apply { parentFile!!.mkdirs(); delete() }, null).apply {
            execSQL("CREATE TABLE conversations(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, is_cloud INTEGER NOT NULL DEFAULT 0, remote_id TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
            execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT, conv_local_id INTEGER NOT NULL, role TEXT NOT NULL, content TEXT NOT NULL, created_at INTEGER NOT NULL)")
            execSQL("INSERT INTO messages(conv_local_id, role, content, created_at) VALUES (1, 'user', 'old', 1)")
            this.version = version
            close()
        }
        oldDb(2)
        // Version 2 opens with its existing tables, and a message without reasoning reads as an
        // empty string.
        LocalDb(app).use { assertEquals("" to "old", it.getMessages(1).single().let { m -> m.reasoning to m.content }) }
        oldDb(1)
        LocalDb(app).use {
            // After opening version 1, a message with reasoning can be stored, and the old row
            // still reads an empty reasoning.
            it.insertMessage(1, "assistant", "new", 2, "想")
            assertEquals(listOf("", "想"), it.getMessages(1).map { m -> m.reasoning })
        }
    }
}
