/*
 * Bundles a conversation list with the cloud count and cloud limit values.
 */
package com.solratra.data.remote

data class ListConversationsResult(
    val cloudCount: Int,
    val cloudLimit: Int,
    val conversations: List<ConversationDto>,
)
