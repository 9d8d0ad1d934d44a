/*
 * Tests the main screen's conversation list and profile pane against ChatServer after logging in a
 * new account. titles() renders each row as "title|badge", and cloudCount() reads the cloud
 * counter label. Both are read after laying the list out. Conversations made directly through
 * ChatApi only appear after comeBack reloads the screen. Long-press menu items are chosen by index
 * through longPress, and results are checked in the list, in LocalDb and on the server.
 */
package com.solratra

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.solratra.data.local.LocalDb
import com.solratra.data.remote.ApiError
import com.solratra.data.remote.ChatApi
import com.solratra.ui.login.LoginActivity
import com.solratra.ui.main.MainActivity
import com.solratra.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationJobsTest : AppTest() {
    private lateinit var main: MainActivity
    private val list get() = main.findViewById<RecyclerView>(R.id.recyclerConversations)
    private fun titles() = list.rows().map { it.text(R.id.tv_title) + "|" + it.text(R.id.tv_badge) }
    private fun cloudCount() = main.findViewById<android.widget.TextView>(R.id.tvCloudCount).text.toString()

    /**
     * Item 0 of the row menu deletes the conversation, and item 1 moves it between local and
     * cloud.
     */
    private fun longPress(row: Int, item: Int) { list.rows()[row].performLongClick(); dialog().pick(item) }

    @Test
    fun listMergesServerCloudConversations() {
        account("erin_user")
        main = login("erin_user")
        main.newChat("本地笔记", false)
        // Created on the server behind the app's back, so the list must be reloaded to show it.
        ChatApi.createConversation(Prefs.getToken(app)!!, "另一台设备", true)
        main.click(R.id.btnTabChats)
        main.comeBack()
        waitFor("the cloud conversation") { titles().size == 2 }
        assertEquals(setOf("本地笔记|本地", "另一台设备|云端"), titles().toSet())
        assertEquals("云端对话：1", cloudCount())
        // The server conversation is also written into LocalDb with its remote id.
        assertTrue(LocalDb(app).use { it.getConversations() }.any { it.title == "另一台设备" && it.remoteId != null })
    }

    @Test
    fun newConversationLocalCloudAndDefaultTitle() {
        account("frank_user")
        main = login("frank_user")
        val local = main.newChat("", false)
        assertEquals("新对话", local.intent.getStringExtra("title"))
        // A local conversation has no remoteId extra.
        assertNull(local.intent.getStringExtra("remoteId"))
        val cloud = main.newChat("云端计划", true)
        val remoteId = cloud.intent.getStringExtra("remoteId")!!
        assertTrue(ChatApi.listConversations(Prefs.getToken(app)!!).conversations.any { it.id == remoteId && it.title == "云端计划" })
        waitFor("the list") { titles().size == 2 }
        assertEquals("云端对话：1", cloudCount())

        // Nine more make ten cloud conversations, and at that count the dialog's cloud checkbox is
        // disabled and relabelled.
        repeat(9) { ChatApi.createConversation(Prefs.getToken(app)!!, "c$it", true) }
        main.comeBack()
        waitFor("the full count") { cloudCount() == "云端对话：10" }
        main.click(R.id.btnNewChat)
        val cb = dialog().findViewById<CheckBox>(R.id.cb_cloud)!!
        assertFalse(cb.isEnabled)
        assertEquals("云端对话已满", cb.text.toString())
    }

    @Test
    fun deleteAndMoveBetweenCloudAndLocal() {
        account("grace_user")
        main = login("grace_user")
        main.newChat("留下", false)
        main.newChat("要删", true)
        waitFor("the list") { titles().size == 2 }
        val token = Prefs.getToken(app)!!
        // The index is computed once; the cancel path leaves the rows in place, so it still points
        // at the cloud row.
        val doomed = titles().indexOf("要删|云端")

        longPress(doomed, 0)
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("已取消删除", toast())
        assertEquals(2, titles().size)

        longPress(doomed, 0)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // Confirming removes the conversation from the list, from LocalDb and from the server.
        waitFor("the deletion") { titles() == listOf("留下|本地") }
        assertEquals(listOf("留下"), LocalDb(app).use { it.getConversations() }.map { it.title })
        assertTrue(ChatApi.listConversations(token).conversations.isEmpty())

        // A message is inserted directly, so moving to the cloud has content to upload and check.
        LocalDb(app).use { it.insertMessage(it.getConversations()[0].id, "user", "你好", 1) }
        longPress(0, 1)
        waitFor("the move to cloud") { titles() == listOf("留下|云端") && cloudCount() == "云端对话：1" }
        val remote = ChatApi.listConversations(token).conversations.single()
        assertEquals("你好", ChatApi.getMessages(token, remote.id).single().content)

        longPress(0, 1)
        // Moving back removes the conversation from the server and sets the count to zero.
        waitFor("the move back") { titles() == listOf("留下|本地") && cloudCount() == "云端对话：0" }
        assertTrue(ChatApi.listConversations(token).conversations.isEmpty())
    }

    @Test
    fun profileAndChangePassword() {
        account("heidi_user")
        main = login("heidi_user")
        main.click(R.id.btnTabMe)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.profilePane).visibility)
        // The content root serves as the View that the text() helper searches.
        assertEquals("用户：heidi_user", main.findViewById<View>(android.R.id.content).text(R.id.tvProfileUser))
        assertEquals(main.getString(R.string.label_email, Prefs.getEmail(app)), main.findViewById<View>(android.R.id.content).text(R.id.tvProfileEmail))

        fun change(old: String, new: String, confirm: String) {
            main.click(R.id.btnChangePassword)
            val d = dialog()
            d.findViewById<EditText>(R.id.etOld)!!.setText(old)
            d.findViewById<EditText>(R.id.etNew)!!.setText(new)
            d.findViewById<EditText>(R.id.etConfirm)!!.setText(confirm)
            d.press(DialogInterface.BUTTON_POSITIVE)
        }
        // Each bad input shows its own toast: a missing old password, then a short new one, then a
        // mismatched confirmation.
        change("", "newpassword", "newpassword")
        assertEquals("请填写原密码和新密码", toast())
        change("password1", "short", "short")
        assertEquals("新密码需 8-30 位", toast())
        change("password1", "newpassword", "otherpassword")
        assertEquals("两次输入的新密码不一致", toast())
        change("password1", "newpassword", "newpassword")
        waitToast("密码修改成功，请重新登录")
        val login = main.next() as LoginActivity
        // After the change the app shows LoginActivity, and the new password works for a fresh
        // login.
        assertFalse(login.isFinishing)
        assertTrue(login("heidi_user", "newpassword") is MainActivity)
    }

    @Test
    fun logoutEndsServerSession() {
        account("ivan_user1")
        main = login("ivan_user1")
        val token = Prefs.getToken(app)!!
        main.click(R.id.btnTabMe)
        main.click(R.id.btnLogout)
        val login = main.next() as LoginActivity
        assertFalse(login.isFinishing)
        assertNull(Prefs.getToken(app))
        // After logout the old token is refused by the server with an ApiError.
        assertTrue(runCatching { ChatApi.getUserInfo(token) }.exceptionOrNull() is ApiError)
    }
}
