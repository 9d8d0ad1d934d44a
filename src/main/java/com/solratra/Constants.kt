/*
 * App-wide compile-time settings: the server host and port, length and count limits, protocol
 * version, network timeouts in milliseconds, and the selectable models as id-to-label pairs.
 */
package com.solratra

object Constants {
    const val SERVER_HOST = "chat.example"
    const val SERVER_PORT = 48215

    // 访问限制
    const val CLOUD_LIMIT = 10         // 云端存储上限
    const val MAX_HISTORY = 20         // 历史条数上限
    const val USERNAME_MIN = 8
    const val USERNAME_MAX = 20
    const val PASSWORD_MIN = 8
    const val PASSWORD_MAX = 30
    const val CODE_COOLDOWN_SEC = 120  // 验证码重发冷却(秒)

    const val PROTOCOL_VERSION = 2
    const val CONNECT_TIMEOUT_MS = 10_000
    const val READ_TIMEOUT_MS = 30_000

    val MODELS = listOf(
        "spark-x2.5-1.7b" to "Spark-X2.5 1.7B",
        "spark-x2.5-4b" to "Spark-X2.5",
        "xoppaddleocrv16" to "PaddleOCR-VL-1.6",
        "xophunyuanocr" to "HunyuanOCR"
    )
    /**
     * Equals the id of the first entry in MODELS.
     */
    const val DEFAULT_MODEL = "spark-x2.5-1.7b"
}
