/*
 * Turns a small Markdown subset into one styled SpannableStringBuilder in a single pass over the
 * lines. toSpannable sorts each line into a fence, code-block content, a heading, a list item or
 * plain text. List items and plain text go through inline, which hands each recognised segment to
 * mark to append and style. Heading text is appended without inline parsing. Code lines are
 * buffered until the closing fence, or until the end of the input if no fence closes them, and are
 * then emitted by appendCode.
 */
package com.solratra.util

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan

/**
 * 轻量 Markdown 渲染：
 *  - 标题  ## / ###     → 加粗 + 略大字号
 *  - 列表  - / * / 1.   → "• " 项目符号
 *  - 代码  ``` 块       → 等宽度 + 浅灰底
 *  - 行内代码  `x`      → 等宽度 + 浅灰底
 *  - 加粗  **x**        → StyleSpan(BOLD)
 *  - 斜体  *x*          → StyleSpan(ITALIC)
 */
object MarkdownSpan {
    private const val SPAN = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE

    fun toSpannable(text: String): SpannableStringBuilder {
        val out = SpannableStringBuilder()
        var inCode = false
        val codeBuf = StringBuilder()
        val lines = text.split("\n")
        for (raw in lines) {
            val line = raw.replace("\r", "")
            // ``` 代码块
            if (line.trim().startsWith("```")) {
                if (inCode) {
                    appendCode(out, codeBuf.toString())
                    codeBuf.setLength(0); inCode = false
                } else inCode = true
                // Fence lines only toggle inCode and are never output, including any text after
                // the backticks.
                continue
            }
            if (inCode) { codeBuf.append(raw).append('\n'); continue }

            // 标题
            val h = Regex("^(#{1,4})\\s+(.*)$").find(line)
            if (h != null) {
                val level = h.groupValues[1].length
                val start = out.length
                out.append(h.groupValues[2])
                out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, SPAN)
                // A lower level gives bigger text: level 1 gives 1.05 + 3 × 0.12 = 1.41, and level
                // 4 gives 1.05. The regex needs whitespace after one to four hashes, so "##Title"
                // or "##### x" is treated as plain text.
                out.setSpan(RelativeSizeSpan(1.05f + (4 - level) * 0.12f), start, out.length, SPAN)
                out.append('\n'); continue
            }
            // 列表
            val li = Regex("^\\s*([-*•]|\\d+[.)])\\s+(.*)$").find(line)
            if (li != null) {
                val start = out.length
                // Any bullet or numbered marker, indented or not, becomes "• ", so "2) step"
                // renders as "• step" and the number is lost.
                out.append("• ").append(inline(li.groupValues[2]))
                out.setSpan(StyleSpan(Typeface.NORMAL), start, out.length, SPAN)
                out.append('\n'); continue
            }
            out.append(inline(line)).append('\n')
        }
        // An unclosed fence still flushes its buffered code, but an empty unclosed block emits
        // nothing.
        if (inCode && codeBuf.isNotEmpty()) appendCode(out, codeBuf.toString())
        return out
    }

    private fun appendCode(out: SpannableStringBuilder, code: String) {
        val start = out.length
        out.append(code.trimEnd('\n'))
        out.setSpan(TypefaceSpan("monospace"), start, out.length, SPAN)
        out.setSpan(BackgroundColorSpan(0xFFEEEEEE.toInt()), start, out.length, SPAN)
        out.setSpan(ForegroundColorSpan(0xFFC7254E.toInt()), start, out.length, SPAN)
        out.append('\n')
    }

    private fun inline(s: String): SpannableStringBuilder {
        val out = SpannableStringBuilder()
        var i = 0
        while (i < s.length) {
            // A branch consumes input only when it finds a closing marker with at least one
            // character inside. Otherwise control leaves the when and the current character is
            // copied, so "a * b" stays as typed. Marked content is appended literally, so markers
            // do not nest.
            when {
                s.startsWith("**", i) -> {
                    val e = s.indexOf("**", i + 2)
                    if (e > i + 2) { mark(out, s.substring(i + 2, e)) { sb, a, b ->
                        sb.setSpan(StyleSpan(Typeface.BOLD), a, b, SPAN) }
                        i = e + 2; continue
                    }
                }
                s[i] == '`' -> {
                    val e = s.indexOf('`', i + 1)
                    if (e > i + 1) { mark(out, s.substring(i + 1, e)) { sb, a, b ->
                        sb.setSpan(TypefaceSpan("monospace"), a, b, SPAN)
                        sb.setSpan(BackgroundColorSpan(0xFFEEEEEE.toInt()), a, b, SPAN) }
                        i = e + 1; continue
                    }
                }
                // An unclosed "**" skips this branch and is copied one star at a time, so in
                // "**a*" the second star opens italics around "a".
                s[i] == '*' && !s.startsWith("**", i) -> {
                    val e = s.indexOf('*', i + 1)
                    if (e > i + 1) { mark(out, s.substring(i + 1, e)) { sb, a, b ->
                        sb.setSpan(StyleSpan(Typeface.ITALIC), a, b, SPAN) }
                        i = e + 1; continue
                    }
                }
                s[i] == '[' -> {
                    // [text](https://example.com)
                    val m = Regex("^\\[([^\\]]+)\\]\\(([^)]+)\\)").find(s.substring(i))
                    if (m != null) {
                        mark(out, m.groupValues[1]) { sb, a, b ->
                            sb.setSpan(UnderlineSpan(), a, b, SPAN)
                            sb.setSpan(ForegroundColorSpan(Color.parseColor("#1A73E8")), a, b, SPAN)
                        }
                        i += m.value.length; continue
                    }
                }
            }
            out.append(s[i]); i++
        }
        return out
    }

    private fun mark(out: SpannableStringBuilder, seg: String,
                     apply: (SpannableStringBuilder, Int, Int) -> Unit) {
        // The start is read before appending, so apply receives exactly the new segment's range.
        val a = out.length; out.append(seg); apply(out, a, out.length)
    }
}
