/*
 * Describes one conversation: local id, title, cloud flag, optional remote id, update time.
 */
package com.solratra.data.repository

data class Conversation(
    val localId: Long,
    val title: String,
    val isCloud: Boolean,
    val remoteId: String?,
    val updatedAt: Long,
)
