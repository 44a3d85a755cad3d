/*
 * Holds a stored sign-in session and converts it to and from JSON for persistence. toJson writes
 * absent optional fields as JSON null, and fromJson turns JSON null and empty optional strings into
 * null.
 */
package com.dalritor.browser

import org.json.JSONObject

data class SuhsProfile(
  val id: String,
  val label: String,
  val token: String,
  val expiresAtSeconds: Long,
  val domainName: String?,
  val displayName: String?,
  val username: String?
) {
  fun isExpired(nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
    // A value of 0 or below means no expiry; with expiresAtSeconds 1000 and now 1000, this returns
    // true.
    return expiresAtSeconds > 0 && expiresAtSeconds <= nowSeconds
  }

  fun toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("label", label)
    .put("token", token)
    .put("expiresAtSeconds", expiresAtSeconds)
    .put("domainName", domainName ?: JSONObject.NULL)
    .put("displayName", displayName ?: JSONObject.NULL)
    .put("username", username ?: JSONObject.NULL)

  companion object {
    // id, label and token are required, and getString throws if any of them is missing.
    fun fromJson(json: JSONObject): SuhsProfile {
      return SuhsProfile(
        id = json.getString("id"),
        label = json.getString("label"),
        token = json.getString("token"),
        expiresAtSeconds = json.optLong("expiresAtSeconds", 0),
        domainName = if (json.isNull("domainName")) null else json.optString("domainName").ifEmpty { null },
        displayName = if (json.isNull("displayName")) null else json.optString("displayName").ifEmpty { null },
        username = if (json.isNull("username")) null else json.optString("username").ifEmpty { null }
      )
    }
  }
}
