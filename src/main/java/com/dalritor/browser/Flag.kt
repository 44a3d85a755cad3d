package com.dalritor.browser

/** A toggleable feature. */
data class Flag(
    val key: String,
    val title: String,
    val description: String,
    val default: Boolean,
)
