/*
 * Adapter that shows each Conversation as a row with its title and a cloud or local badge. Taps
 * and long presses pass that row's item to the callbacks given at construction.
 */
package com.solratra.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solratra.R
import com.solratra.data.repository.Conversation

/**
 * 会话列表适配器，按 isCloud 显示“云端”或“本地”标记
 */
class ConversationAdapter(
    private val onClick: (Conversation) -> Unit,
    private val onLongClick: (Conversation) -> Unit
) : RecyclerView.Adapter<ConversationAdapter.VH>() {

    private val items = mutableListOf<Conversation>()

    /**
     * Copies the given list into the adapter's own list and redraws every row, so later changes to
     * the caller's list don't show until the next submit.
     */
    fun submit(list: List<Conversation>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false))

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val c = items[pos]
        holder.view.findViewById<TextView>(R.id.tv_title).text = c.title
        holder.view.findViewById<TextView>(R.id.tv_badge).text = if (c.isCloud) "云端" else "本地"
        holder.view.setOnClickListener     { onClick(c) }
        // Returning true consumes the long press, so a normal click is not also reported for it.
        holder.view.setOnLongClickListener { onLongClick(c); true }
    }

    override fun getItemCount() = items.size
    class VH(val view: View) : RecyclerView.ViewHolder(view)
}
