/*
 * Keeps the login session and the chosen model name in one private SharedPreferences file.
 * isLoggedIn depends only on a token being stored, and logout wipes the whole file, model choice
 * included. Getters return null for absent keys, except cloud limit and model, which fall back to
 * Constants defaults.
 */
package com.solratra.util

import android.content.Context
import android.content.SharedPreferences
import com.solratra.Constants

object Prefs {
    private const val NAME = "solratra_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_TYPE = "login_type"
    private const val KEY_EMAIL = "email"
    private const val KEY_CLOUD_LIMIT = "cloud_limit"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_USERNAME = "username"
    private const val KEY_MODEL = "model"

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getToken(ctx: Context): String? = sp(ctx).getString(KEY_TOKEN, null)
    fun getType(ctx: Context): String? = sp(ctx).getString(KEY_TYPE, null)
    fun getEmail(ctx: Context): String? = sp(ctx).getString(KEY_EMAIL, null)
    fun getUserId(ctx: Context): String? = sp(ctx).getString(KEY_USER_ID, null)
    fun getUsername(ctx: Context): String? = sp(ctx).getString(KEY_USERNAME, null)
    fun getCloudLimit(ctx: Context): Int = sp(ctx).getInt(KEY_CLOUD_LIMIT, Constants.CLOUD_LIMIT)
    fun getNickname(ctx: Context): String? = sp(ctx).getString(KEY_NICKNAME, null)
    // 本地模型名，默认 spark-x2.5-1.7b
    fun getModel(ctx: Context): String = sp(ctx).getString(KEY_MODEL, Constants.DEFAULT_MODEL) ?: Constants.DEFAULT_MODEL
    fun setModel(ctx: Context, model: String) {
        sp(ctx).edit().putString(KEY_MODEL, model).apply()
    }

    fun saveSession(ctx: Context,
                    token: String?,
                    userId: String?,
                    type: String,
                    email: String?,
                    cloudLimit: Int = Constants.CLOUD_LIMIT,
                    nickname: String? = null,
                    username: String? = null) {
        // The inner apply is Kotlin's scope function on the editor; the outer apply() commits
        // asynchronously. A null argument removes its key rather than keeping the old value, so
        // calling saveSession without a nickname erases a stored one. Cloud limit is always
        // written, with the default when omitted.
        sp(ctx).edit()
            .apply {
                if (token == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, token)
                if (userId == null) remove(KEY_USER_ID) else putString(KEY_USER_ID, userId)
                putString(KEY_TYPE, type)
                if (email == null) remove(KEY_EMAIL) else putString(KEY_EMAIL, email)
                putInt(KEY_CLOUD_LIMIT, cloudLimit)
                if (nickname == null) remove(KEY_NICKNAME) else putString(KEY_NICKNAME, nickname)
                if (username == null) remove(KEY_USERNAME) else putString(KEY_USERNAME, username)
            }
            .apply()
    }

    /**
     * A session saved with a null token counts as logged out even if other fields are stored.
     */
    fun isLoggedIn(ctx: Context): Boolean = getToken(ctx) != null

    fun logout(ctx: Context) {
        // After this, getModel returns Constants.DEFAULT_MODEL again.
        sp(ctx).edit().clear().apply()
    }
}
