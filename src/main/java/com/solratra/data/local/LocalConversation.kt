/*
 * One row of the conversations table, in the form returned by LocalDb.getConversations.
 */
package com.solratra.data.local

data class LocalConversation(
    val id: Long,
    val title: String,
    val isCloud: Boolean,
    val remoteId: String?,
    val createdAt: Long,
    val updatedAt: Long
)
