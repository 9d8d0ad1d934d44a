/*
 * Exception whose message is the given code string, also kept as code.
 */
package com.solratra.data.remote

class ApiError(val code: String) : Exception(code)
