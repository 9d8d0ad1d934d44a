package com.solratra.data.local

/**
 * One row of the messages table; reasoning is "" when none is stored.
 */
data class LocalMessage(
    val id: Long,
    val convLocalId: Long,
    val role: String,
    val content: String,
    val reasoning: String,
    val createdAt: Long
)
