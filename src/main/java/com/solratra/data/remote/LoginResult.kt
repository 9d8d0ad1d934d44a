/*
 * Login response fields; username and nickname default to empty, cloudLimit to 3.
 */
package com.solratra.data.remote

data class LoginResult(
    val token: String,
    val userType: String,
    val userId: String,
    val username: String = "",
    val nickname: String = "",
    val cloudLimit: Int = 3,
)
