/*
 * Holds one navigation button's key, texts and default icon resource.
 */
package com.dalritor.browser

data class NavButtonDef(
    val key: String,
    val title: String,
    val description: String,
    val defaultIconRes: Int
)
