/*
 * Conversation record as exchanged with the server; created_at and message_count default to 0 when
 * not supplied.
 */
package com.solratra.data.remote

data class ConversationDto(
    val id: String,
    val title: String,
    val is_cloud: Boolean,
    val updated_at: Long,
    val created_at: Long = 0,
    val message_count: Int = 0,
)
