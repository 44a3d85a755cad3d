/*
 * A button the user added to the nav bar, and the JSON text that LayoutStore keeps the list in.
 * action is one of "url", "app", "flag", "editor", "split", "html", "select_text" or "media";
 * target is the address, package name or flag key the action needs, empty for the others.
 */
package com.dalritor.browser

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class CustomButton(
    val id: String,
    val label: String,
    val action: String,
    val target: String,
    val openInSplit: Boolean
)

object CustomButtonCodec {
    fun encode(buttons: List<CustomButton>): String {
        val arr = JSONArray()
        buttons.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("label", it.label)
                    .put("action", it.action)
                    .put("target", it.target)
                    .put("openInSplit", it.openInSplit)
            )
        }
        return arr.toString()
    }

    /** Null or unreadable text gives an empty list. */
    fun decode(text: String?): List<CustomButton> {
        if (text == null) return emptyList()
        return try {
            val arr = JSONArray(text)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                CustomButton(
                    o.getString("id"),
                    o.getString("label"),
                    o.getString("action"),
                    o.optString("target"),
                    o.optBoolean("openInSplit")
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** A fresh key with the prefix LayoutStore.isCustomKey looks for, and no comma in it. */
    fun newId(): String = "custom_" + UUID.randomUUID().toString().replace("-", "")
}
