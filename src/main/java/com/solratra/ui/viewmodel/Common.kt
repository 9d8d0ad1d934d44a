package com.solratra.ui.viewmodel

import com.solratra.data.remote.ApiError
import com.solratra.data.remote.DenyException
import com.solratra.data.remote.ServerException

/** Map any thrown throwable to a user-facing Chinese message. */
fun mapError(e: Throwable): String = when (e) {
    is ApiError -> e.code
    is DenyException -> "服务器繁忙，请稍后再试"
    is ServerException -> e.message ?: "服务器异常"
    else -> e.message ?: "未知错误"
}
