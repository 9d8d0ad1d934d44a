/*
 * Shows LocalMessage items in a RecyclerView using three row types. User messages go on the right
 * as plain text, other roles go on the left with a collapsible reasoning block, and while
 * streaming one extra live row is added at the end. submit replaces the whole list. setStreaming
 * feeds the live row, and passing null for both arguments removes that row. Expand state for
 * stored messages is tracked by message id, while the live row uses a single flag.
 */
package com.solratra.ui.chat

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solratra.R
import com.solratra.data.local.LocalMessage
import com.solratra.util.MarkdownSpan

class MessageAdapter(
    private val onUserLongPress: (LocalMessage, Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Positions 0 until items.size index straight into this list.
     */
    private val items = mutableListOf<LocalMessage>()
    /**
     * Holds the ids of stored messages whose reasoning is shown; submit does not clear it, so a
     * message keeps its state if it comes back.
     */
    private val expandedIds = HashSet<Long>()

    private var streamReasoning: String? = null
    private var streamContent: String? = null
    /**
     * setStreaming never resets this, so the live row keeps its expand state across frames and
     * into later streams.
     */
    private var reasoningExpanded = false

    fun submit(list: List<LocalMessage>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    /** Live-streaming frame. reasoning 为空代表模型并未吐出思考链，
     *  此时前缀项直接隐藏。content 为空表示首 token 还没到，显示「正在生成…」 */
    fun setStreaming(reasoning: String?, content: String?) {
        streamReasoning = reasoning
        streamContent = content
        notifyDataSetChanged()
    }

    /**
     * A non-null empty string still counts, so setStreaming("", null) shows the live row with its
     * placeholder.
     */
    private val streaming: Boolean
        get() = streamReasoning != null || streamContent != null

    /**
     * With 3 items while streaming, itemCount is 4, so position 3 gets VIEW_STREAM and positions 0
     * to 2 fall back to the role check.
     */
    override fun getItemViewType(position: Int): Int =
        if (streaming && position == itemCount - 1) VIEW_STREAM
        else if (items[position].role == "user") VIEW_OUT else VIEW_IN

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (viewType) {
            VIEW_OUT -> R.layout.item_message_right
            VIEW_STREAM -> R.layout.item_message_stream
            else -> R.layout.item_message_left
        }
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Checked before indexing items, because the live row's position equals items.size.
        if (holder.itemViewType == VIEW_STREAM) { bindStream(holder.itemView); return }

        val m = items[position]
        val tv = holder.itemView.findViewById<TextView>(R.id.tv_content)
        if (holder.itemViewType == VIEW_IN) {
            bindReasoning(holder.itemView, m, position)
            tv.text = MarkdownSpan.toSpannable(m.content)
        } else {
            // 用户消息不渲染 md，按原文显示
            tv.text = m.content
            // The position is captured at bind time and passed back along with the message.
            holder.itemView.setOnLongClickListener { onUserLongPress(m, position); true }
        }
    }

    private fun bindReasoning(v: View, m: LocalMessage, position: Int) {
        val toggle = v.findViewById<TextView>(R.id.tv_reasoning_toggle)
        val reasoningTv = v.findViewById<TextView>(R.id.tv_reasoning)
        val reasoning = m.reasoning
        // Returning early also skips setting the click listener.
        if (reasoning.isNullOrEmpty()) {
            toggle.visibility = View.GONE; reasoningTv.visibility = View.GONE
            return
        }
        val expanded = expandedIds.contains(m.id)
        toggle.visibility = View.VISIBLE
        toggle.text = if (expanded) "思考过程 ▾（点此收起）" else "思考过程 ▸（点此展开）"
        reasoningTv.visibility = if (expanded) View.VISIBLE else View.GONE
        reasoningTv.text = m.reasoning
        // The captured expanded value matches this bind, and clicking it rebinds only this row
        // through the bind-time position.
        toggle.setOnClickListener {
            if (expanded) expandedIds.remove(m.id) else expandedIds.add(m.id)
            notifyItemChanged(position)
        }
    }

    private fun bindStream(v: View) {
        val reasoning = streamReasoning
        val content = streamContent ?: ""
        val tvToggle = v.findViewById<TextView>(R.id.tv_reasoning_toggle)
        val tvReasoning = v.findViewById<TextView>(R.id.tv_reasoning)
        val tvContent = v.findViewById<TextView>(R.id.tv_content)

        if (reasoning.isNullOrEmpty()) {
            tvToggle.visibility = View.GONE
            tvReasoning.visibility = View.GONE
        } else {
            tvToggle.visibility = View.VISIBLE
            tvToggle.text = if (reasoningExpanded) "思考过程 ▾（点此收起）" else "思考过程 ▸（点此展开）"
            tvReasoning.visibility = if (reasoningExpanded) View.VISIBLE else View.GONE
            tvReasoning.text = reasoning
            // Unlike stored messages, toggling here rebinds every row.
            tvToggle.setOnClickListener {
                reasoningExpanded = !reasoningExpanded
                notifyDataSetChanged()
            }
        }

        // Null or empty content shows the placeholder, which still passes through the same span
        // and tail steps.
        val text = if (content.isEmpty()) "正在生成…" else content
        // 渐隐效果近似：对最后几个字符做灰度插值
        val ssb = MarkdownSpan.toSpannable(text)
        tvContent.text = withGradientTail(ssb)
    }

    /** 静态近似“渐隐”：把末尾 N 个字符染成从黑→白的灰度渐变，每次 token 新增都重新染 */
    private fun withGradientTail(ssb: SpannableStringBuilder, tail: Int = 10): CharSequence {
        val len = ssb.length
        // Text of at most tail characters stays uncolored, for example the five-character
        // placeholder.
        if (len <= tail) return ssb
        val start = len - tail
        for (i in 0 until tail) {
            // With tail 10, f steps from 0 through 1/9 up to 1. At i = 3, f is about 0.333, so
            // alpha is 85 and that character gets rgb(85,85,85). The guard avoids dividing by zero
            // when tail is 1.
            val f = if (tail <= 1) 1f else i.toFloat() / (tail - 1)
            // f=0（最旧）→ 灰度 0；f=1（最新）→ 灰度 255
            val alpha = (255 * f).toInt().coerceIn(0, 255)
            val color = Color.rgb(alpha, alpha, alpha)
            // Each span covers exactly one character, and the builder is changed in place and
            // returned.
            ssb.setSpan(
                ForegroundColorSpan(color),
                start + i, start + i + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return ssb
    }

    /**
     * Adds one row for the live stream whenever either stream field is non-null.
     */
    override fun getItemCount(): Int = items.size + (if (streaming) 1 else 0)

    companion object {
        private const val VIEW_IN = 0
        private const val VIEW_OUT = 1
        private const val VIEW_STREAM = 2
    }
}
