/*
 * Tests ChatRepository with LocalDb when server calls fail or return canned replies. Before each
 * test a session is saved in Prefs. conv() inserts a conversation with one message straight into
 * the database and builds the matching Conversation. Each test then checks what the repository
 * left in the database and in Prefs after the failing or canned call.
 */
package com.solratra

import com.solratra.data.local.LocalDb
import com.solratra.data.repository.ChatRepository
import com.solratra.data.repository.Conversation
import com.solratra.util.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** With no server listening unless a test starts its own: every request fails to connect. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = ChatRepository(app)
    private val db = LocalDb(app)
    @After fun closeDb() = db.close()

    @Before fun session() = Prefs.saveSession(app, "t", "1", "account", null)

    private fun conv(remoteId: String?): Conversation {
        // A conversation is cloud exactly when it has a remote id.
        val id = db.insertConversation("c", remoteId != null, remoteId, 1)
        db.insertMessage(id, "user", "kept", 1)
        return Conversation(id, "c", remoteId != null, remoteId, 1)
    }

    @Test
    fun failedServerCallsActLocallyExceptMovingOffTheCloud() = runBlocking {
        val cloud = conv("r1")
        // With the server unreachable, the cloud conversation's messages come from the local copy.
        assertEquals(listOf("kept"), repo.getMessages(cloud).map { it.content })
        assertTrue(runCatching { repo.toLocal(cloud) }.isFailure)
        // The failed move leaves the row's remote id and cloud flag as they were.
        assertEquals("r1" to true, db.getConversations().single().let { it.remoteId to it.isCloud })
        // Deleting succeeds locally even though the server call fails, and the message rows go
        // too.
        repo.deleteConversation(cloud)
        assertTrue(db.getConversations().isEmpty())
        assertEquals(emptyList<Any>(), db.getMessages(cloud.localId))
    }

    @Test
    fun toCloudRefusesAnEmptyIdBeforeMarkingTheRow() = runBlocking {
        val local = conv(null)
        // An ok reply that carries no id makes toCloud fail with this message, and the row stays
        // local with no remote id.
        val error = FakeServer(listOf("""{"status":"ok"}""")).use { runCatching { repo.toCloud(local) }.exceptionOrNull() }
        assertEquals("上云失败", error!!.message)
        assertEquals(null to false, db.getConversations().single().let { it.remoteId to it.isCloud })
    }

    @Test
    fun loginStoresUsernameAndRegisterTheEmail() = runBlocking {
        val answer = listOf("""{"token":"t2","user_id":"2","username":"name_user"}""")
        FakeServer(answer).use { repo.login("name_user", "password1") }
        // After login, Prefs.getEmail returns the login name; the register call that follows
        // replaces it with the given address.
        assertEquals("name_user", Prefs.getEmail(app))
        FakeServer(answer).use { repo.register("name_user", "n@mail.test", "123456", "password1", "") }
        assertEquals("n@mail.test", Prefs.getEmail(app))
    }
}
