/*
 * Model entry keyed by id; label, tags and desc default to empty strings.
 */
package com.solratra.data.remote

data class ModelDto(
    val id: String,
    val label: String = "",
    val tags: String = "",
    val desc: String = "",
)
