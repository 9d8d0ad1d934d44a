/*
 * Carries account email, names, avatar URL and cloud usage against limit.
 */
package com.solratra.data.remote

data class UserInfo(
    val email: String,
    val username: String = "",
    val nickname: String,
    val avatarUrl: String,
    val cloudCount: Int,
    val cloudLimit: Int,
)
