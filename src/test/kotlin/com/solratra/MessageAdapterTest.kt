/*
 * Drives MessageAdapter through a RecyclerView to check the extra row shown while a reply streams.
 * setStreaming takes reasoning first and content second. Passing two nulls removes the row, and
 * any non-null argument keeps the row after the submitted messages.
 */
package com.solratra

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solratra.data.local.LocalMessage
import com.solratra.ui.chat.MessageAdapter
import org.junit.Assert.assertEquals
import org.junit.Test

class MessageAdapterTest : AppTest() {
    private val adapter = MessageAdapter { _, _ -> }
    /**
     * Built lazily so that the view is created from app only when a test first touches it. The
     * LinearLayoutManager is what lets the RecyclerView lay out rows at all.
     */
    private val list by lazy { RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); adapter = this@MessageAdapterTest.adapter } }
    private fun last() = list.rows().last()

    @Test
    fun streamRowIsLastUntilStreamingEnds() {
        // One stored message with text 问, so the stream row appears as a second item.
        adapter.submit(listOf(LocalMessage(1, 1, "user", "问", "", 1)))
        // Empty reasoning and no content still add the row. The row is expected to show the
        // placeholder text and hide the reasoning toggle.
        adapter.setStreaming("", null)
        assertEquals(2, adapter.itemCount)
        assertEquals("正在生成…\n", last().text(R.id.tv_content))
        assertEquals(View.GONE, last().findViewById<View>(R.id.tv_reasoning_toggle).visibility)
        adapter.setStreaming(null, null)
        assertEquals(listOf("问"), list.rows().map { it.text(R.id.tv_content) })
    }

    @Test
    fun streamReasoningToggles() {
        adapter.setStreaming("想一想", "答")
        // Each click on the toggle flips the reasoning view: the first click shows it and the
        // second hides it.
        last().findViewById<View>(R.id.tv_reasoning_toggle).performClick()
        assertEquals(View.VISIBLE, last().findViewById<View>(R.id.tv_reasoning).visibility)
        assertEquals("想一想", last().text(R.id.tv_reasoning))
        last().findViewById<View>(R.id.tv_reasoning_toggle).performClick()
        assertEquals(View.GONE, last().findViewById<View>(R.id.tv_reasoning).visibility)
    }

    @Test
    fun gradientTailOnlyPastTenCharacters() {
        fun tailSpans(content: String): Int {
            adapter.setStreaming(null, content)
            val text = last().findViewById<android.widget.TextView>(R.id.tv_content).text as Spanned
            return text.getSpans(0, text.length, ForegroundColorSpan::class.java).size
        }
        // The rendered text ends in a newline, which counts toward the ten.
        assertEquals(0, tailSpans("012345678"))
        // "0123456789" renders as eleven characters with its newline, one past ten, and is
        // expected to carry ten colour spans. Nine digits plus the newline make exactly ten and
        // carry none.
        assertEquals(10, tailSpans("0123456789"))
    }
}
