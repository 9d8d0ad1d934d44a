/*
 * Runs MarkdownSpan.toSpannable under Robolectric and checks two things for each input: the plain
 * text left once Markdown markers are removed, and which substrings carry a given span type, read
 * through the covered helper. Every expected output ends each line with a newline, including the
 * last line.
 */
package com.solratra

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import com.solratra.util.MarkdownSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkdownSpanTest {
    /** The text each span of the type covers. */
    private fun <T> SpannableStringBuilder.covered(type: Class<T>, keep: (T) -> Boolean = { true }) =
        getSpans(0, length, type).filter(keep).map { substring(getSpanStart(it), getSpanEnd(it)) }

    @Test
    fun headingsAreBoldAndSizedByLevel() {
        // A level-1 heading and a level-4 heading. Both are expected to lose their leading hashes
        // and to be bolded and scaled.
        val s = MarkdownSpan.toSpannable("# 大\n#### 小")
        assertEquals("大\n小\n", s.toString())
        assertEquals(listOf("大", "小"), s.covered(StyleSpan::class.java) { it.style == Typeface.BOLD })
        // Each scale is rounded to hundredths before comparing, so a factor of 1.4142 becomes
        // round(141.42) = 141 and then 1.41. Only two decimals of each level's factor are pinned:
        // 1.41 for level 1 and 1.05 for level 4.
        assertEquals(listOf(1.41f, 1.05f), s.getSpans(0, s.length, RelativeSizeSpan::class.java).map { it.sizeChange }.map { Math.round(it * 100) / 100f })
    }

    @Test
    fun listsGetBullets() {
        // Dash, star and numbered items all expect the same "• " prefix, so the number of an
        // ordered item is dropped.
        assertEquals("• a\n• b\n• c\n", MarkdownSpan.toSpannable("- a\n* b\n1. c").toString())
    }

    @Test
    fun fencedCodeIsMonospacedEvenWhenUnclosed() {
        // The fence lines themselves vanish, and the text between them keeps its leading spaces
        // and its ** unparsed.
        val closed = MarkdownSpan.toSpannable("前\n```\n  **x**\n```\n后")
        assertEquals("前\n  **x**\n后\n", closed.toString())
        assertEquals(listOf("  **x**"), closed.covered(TypefaceSpan::class.java))
        // A fence that is never closed still monospaces the rest of the input.
        assertEquals(listOf("y"), MarkdownSpan.toSpannable("```\ny").covered(TypefaceSpan::class.java))
    }

    @Test
    fun inlineMarkers() {
        // Only the link text survives; the URL in parentheses is expected to be dropped.
        val s = MarkdownSpan.toSpannable("**粗** *斜* `码` [链](http://x.test)")
        assertEquals("粗 斜 码 链\n", s.toString())
        assertEquals(listOf("粗"), s.covered(StyleSpan::class.java) { it.style == Typeface.BOLD })
        assertEquals(listOf("斜"), s.covered(StyleSpan::class.java) { it.style == Typeface.ITALIC })
        assertEquals(listOf("码"), s.covered(BackgroundColorSpan::class.java))
        assertEquals(listOf("链"), s.covered(UnderlineSpan::class.java))
        // Markers without a closing partner stay as literal characters.
        assertEquals("**开 `引 [无](\n", MarkdownSpan.toSpannable("**开 `引 [无](").toString())
    }
}
