/*
 * One chat message; id may be null, while reasoning and created_at default to empty and 0.
 */
package com.solratra.data.remote

data class MessageDto(
    val id: String? = null,
    val role: String,
    val content: String,
    val reasoning: String = "",
    val created_at: Long = 0,
)
