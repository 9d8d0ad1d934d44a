/*
 * Exception with a caller-given message; TcpClient raises it for closed or malformed responses.
 */
package com.solratra.data.remote

class ServerException(message: String) : Exception(message)
