/*
 * Fixed-message exception that TcpClient throws when the server replies DENY.
 */
package com.solratra.data.remote

class DenyException : Exception("服务器繁忙，请稍后再试")
