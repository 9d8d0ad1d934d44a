/*
 * End-to-end chat tests: each logs in a new account, opens a conversation through newChat, and
 * drives the chat screen's input, model picker, image picker and long-press menu. contents() lays
 * the RecyclerView out again on each call and reads every row's text. send() waits for the
 * expected row count with the progress bar gone, so the test goes on only after the reply has
 * finished. Server behaviour such as stream delay and the model list is set before the action that
 * uses it. Results are checked in the UI, in LocalDb, or on the server through ChatApi.
 */
package com.solratra

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solratra.data.local.LocalDb
import com.solratra.data.remote.ChatApi
import com.solratra.stubs.ChatServer
import com.solratra.ui.chat.ChatActivity
import com.solratra.ui.main.MainActivity
import com.solratra.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ChatJobsTest : AppTest() {
    private lateinit var main: MainActivity
    private lateinit var chat: ChatActivity
    /**
     * A getter, so it follows chat when a test reassigns it to a newer screen.
     */
    private val list get() = chat.findViewById<RecyclerView>(R.id.recyclerMessages)
    private fun contents() = list.rows().map { it.text(R.id.tv_content) }
    /**
     * Needs a logged-in session, or the !! throws.
     */
    private val token get() = Prefs.getToken(app)!!

    private fun open(cloud: Boolean) {
        account("judy_user1")
        main = login("judy_user1")
        chat = main.newChat("测试", cloud)
    }

    private fun send(text: String, rows: Int) {
        chat.type(R.id.etInput, text)
        chat.click(R.id.btnSend)
        // Both conditions are needed: the row count alone can be reached while the reply is still
        // streaming.
        waitFor("$rows messages") { contents().size == rows && chat.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    private fun pickModel(index: Int) { chat.click(R.id.btnModel); dialog().pick(index) }

    private fun editFirst(text: String) {
        // Menu item 0 of the long-press dialog opens the edit dialog.
        list.rows()[0].performLongClick()
        dialog().pick(0)
        // Searches the view tree depth-first and returns the first EditText, or null if there is
        // none.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog().window!!.decorView)!!.setText(text)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun openCloudConversationShowsServerMessages() {
        account("kate_user1")
        val main = login("kate_user1")
        // The conversation is imported after the main screen has loaded its list, so comeBack
        // pauses and resumes that screen before the list is polled.
        ChatApi.importConversation(token, "旧对话", listOf(Triple("user", "问题", ""), Triple("assistant", "答案", "")))
        main.comeBack()
        val rows = main.findViewById<RecyclerView>(R.id.recyclerConversations)
        waitFor("the conversation") { rows.rows().size == 1 }
        rows.rows()[0].performClick()
        chat = main.next() as ChatActivity
        // Assistant rows show their content with a trailing newline; user rows do not.
        waitFor("its messages") { contents() == listOf("问题", "答案\n") }
    }

    @Test
    fun sendStreamsAndStoresLocalWithHistory() {
        open(cloud = false)
        chat.click(R.id.btnSend)
        // Sending with an empty input adds no rows.
        assertTrue(contents().isEmpty())
        chat.click(R.id.btnThinking)
        chat.click(R.id.btnWeb)
        // Slowing each stream chunk keeps the reply row in progress long enough to see the
        // reasoning toggle together with the placeholder content.
        server.streamDelayMs = 100
        chat.type(R.id.etInput, "你好")
        chat.click(R.id.btnSend)
        waitFor("reasoning first in the stream row") {
            list.rows().let { it.size == 2 && it[1].findViewById<View>(R.id.tv_reasoning_toggle).visibility == View.VISIBLE && it[1].text(R.id.tv_content) == "正在生成…\n" }
        }
        waitFor("the stored reply") { chat.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        server.streamDelayMs = 0
        val reply = list.rows()[1]
        // The reply reports web search as on, because btnWeb was clicked before sending.
        assertTrue(reply.text(R.id.tv_content).contains("联网搜索：开"))
        assertEquals(View.VISIBLE, reply.findViewById<View>(R.id.tv_reasoning_toggle).visibility)
        // Stored times are whole seconds and the stand-in answers at once: let the reply's second pass.
        Thread.sleep(1100)
        send("再来", 4)
        // The second reply reports two history messages, the first question and answer of this
        // local conversation.
        assertTrue(contents()[3].contains("历史消息：2 条"))
        val stored = LocalDb(app).use { it.getMessages(chat.intent.getLongExtra("localId", -1)) }
        // All four messages are in LocalDb in order, and the first reply kept its reasoning.
        assertEquals(listOf("user", "assistant", "user", "assistant"), stored.map { it.role })
        assertTrue(stored[1].reasoning.isNotEmpty())
    }

    @Test
    fun sendInCloudConversationKeepsMessagesOnServer() {
        open(cloud = true)
        send("云端消息", 2)
        val onServer = ChatApi.getMessages(token, chat.intent.getStringExtra("remoteId")!!)
        assertEquals(listOf("user", "assistant"), onServer.map { it.role })
        assertEquals("云端消息", onServer[0].content)
        // The cloud conversation's reply reports zero history messages.
        assertTrue(onServer[1].content.contains("历史消息：0 条"))
    }

    @Test
    fun chooseModelFromServerOrFallback() {
        // Set before the chat screen opens, so the screen loads this list.
        server.models = listOf(ChatServer.Model("spark-x2.5-1.7b", "小模型", "text", ""), ChatServer.Model("xophunyuanocr", "识图模型", "vision", ""))
        open(cloud = false)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.btnImage).visibility)
        chat.click(R.id.btnModel)
        assertEquals("识图模型", dialog().listView.adapter.getItem(1))
        dialog().pick(1)
        assertEquals("xophunyuanocr", Prefs.getModel(app))
        // The image button appears only once the vision model from the list is chosen.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.btnImage).visibility)
        send("看图", 2)
        assertTrue(contents()[1].startsWith("识图模型 的回复"))

        // With an empty server list, the new screen's picker falls back to the display names in
        // Constants.MODELS, checked here as four entries.
        server.models = emptyList()
        chat = main.newChat("再开", false)
        assertEquals("HunyuanOCR", chat.findViewById<TextView>(R.id.btnModel).text.toString())
        chat.click(R.id.btnModel)
        assertEquals(Constants.MODELS.map { it.second }, (0 until 4).map { dialog().listView.adapter.getItem(it) })
    }

    /**
     * Writes a size-by-size PNG to the cache, taps the image button, and answers the
     * ACTION_OPEN_DOCUMENT request with that file's URI.
     */
    private fun pickImage(size: Int) {
        val file = File(app.cacheDir, "pic$size.png")
        file.outputStream().use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        chat.click(R.id.btnImage)
        val request = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun sendImageWithVisionModel() {
        open(cloud = false)
        pickModel(2)
        pickImage(40)
        // A 40-pixel image is refused with this toast, while the 120-pixel one gets a preview.
        waitToast("图片太小，至少 50x50")
        pickImage(120)
        waitFor("the preview") { chat.findViewById<View>(R.id.imageRow).visibility == View.VISIBLE }
        send("这是什么", 2)
        assertTrue(Regex("图片：\\d+ 字节").containsMatchIn(contents()[1]))
        // After sending, the reply reports the image's byte count and the preview row is hidden
        // again.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.imageRow).visibility)
    }

    @Test
    fun editMessageLocallyAndOnServer() {
        open(cloud = false)
        // The same flow runs first on a local conversation, then on a new cloud one.
        for (cloud in listOf(false, true)) {
            if (cloud) chat = main.newChat("云端", true)
            send("第一问", 2)
            send("第二问", 4)
            editFirst("")
            assertEquals("内容不能为空", toast())
            editFirst("改过的问题")
            // Editing the first message removes every later message, so only the edited question
            // remains.
            waitFor("the truncation") { contents() == listOf("改过的问题") }
            // For the cloud conversation the cut is also made on the server.
            if (cloud) assertEquals(listOf("改过的问题"), ChatApi.getMessages(token, chat.intent.getStringExtra("remoteId")!!).map { it.content })
        }
    }

    @Test
    fun copyMessage() {
        open(cloud = false)
        send("复制我", 2)
        list.rows()[0].performLongClick()
        // Menu item 1 copies the message text to the clipboard.
        dialog().pick(1)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("复制我", clip.getItemAt(0).text.toString())
    }

    @Test
    fun repliesRenderMarkdownAndToggleReasoning() {
        open(cloud = false)
        chat.click(R.id.btnThinking)
        send("你好", 2)
        val content = list.rows()[1].findViewById<TextView>(R.id.tv_content).text as Spanned
        assertTrue(content.toString().startsWith("Spark-X2.5 1.7B 的回复\n"))
        assertTrue(content.toString().contains("• 联网搜索：关"))
        // The bold spans must include one covering exactly the echoed question.
        val bold = content.getSpans(0, content.length, StyleSpan::class.java).filter { it.style == Typeface.BOLD }
        assertTrue(bold.any { content.subSequence(content.getSpanStart(it), content.getSpanEnd(it)).toString() == "你好" })
        val toggle = list.rows()[1].findViewById<TextView>(R.id.tv_reasoning_toggle)
        toggle.performClick()
        assertEquals(View.VISIBLE, list.rows()[1].findViewById<View>(R.id.tv_reasoning).visibility)
        // The views are looked up again after the first click instead of reusing the earlier
        // toggle.
        list.rows()[1].findViewById<View>(R.id.tv_reasoning_toggle).performClick()
        assertEquals(View.GONE, list.rows()[1].findViewById<View>(R.id.tv_reasoning).visibility)
    }
}
