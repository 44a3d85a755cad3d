/*
 * Talks to the remote sign-in service over blocking HttpURLConnection calls with JSON bodies.
 * login posts credentials, me checks a bearer token, and logout posts one without reading the
 * outcome. login and me both pass the parsed reply through parseLogin and return a Result instead
 * of throwing. readResponse reads the error stream on non-2xx codes, so a server message can still
 * reach the login failure.
 */
package com.dalritor.browser

import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object SuhsApi {
  /** The service address; the system property suhs.api.base points it elsewhere. */
  val BASE: String get() = System.getProperty("suhs.api.base", "https://auth-service.example")
  const val SESSION_KEY = "suhs_session"

  data class LoginResult(
    val token: String,
    val expiresAtSeconds: Long,
    val email: String,
    val displayName: String?,
    val username: String?,
    val domainName: String?
  )

  fun login(identifier: String, password: String): Result<LoginResult> {
    return try {
      val body = JSONObject()
        .put("loginIdentifier", identifier)
        .put("password", password)
        .toString()

      val json = postJson("$BASE/api/auth/login", body, token = null)

      // A missing or false "authenticated" counts as failure, and so does an empty reply, because
      // it becomes an empty JSONObject.
      if (!json.optBoolean("authenticated")) {
        return Result.failure(Exception(json.optString("message", "Invalid email/username or password.")))
      }

      // parseLogin uses getString for "token", which throws if the token is absent; the catch
      // below turns that into a failure.
      Result.success(parseLogin(json))
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  fun me(token: String): Result<LoginResult> {
    return try {
      val json = getJson("$BASE/api/auth/me", token)
      if (!json.optBoolean("authenticated")) {
        return Result.failure(Exception("Session is no longer valid."))
      }
      Result.success(parseLogin(json))
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  /**
   * Every error is swallowed, so callers go on signing out locally whatever the server did.
   */
  fun logout(token: String) {
    try {
      postJson("$BASE/api/auth/logout", "{}", token)
    } catch (e: Exception) {
    }
  }

  private fun parseLogin(json: JSONObject): LoginResult {
    val user = json.optJSONObject("user")
    val profile = json.optJSONObject("profile")

    // The first domain under the "suhs" TLD, if any
    val domains = json.optJSONArray("domains")
    // For domains [{tld:"com",name:"a"},{tld:"suhs",name:"b"}] this gives "b". A matching entry
    // with an empty name gives null and still ends the search.
    var domainName: String? = null
    if (domains != null) {
      for (i in 0 until domains.length()) {
        val d = domains.optJSONObject(i) ?: continue
        if (d.optString("tld") == "suhs") {
          domainName = d.optString("name").ifEmpty { null }
          break
        }
      }
    }

    // A missing expires_at becomes 0, which SuhsProfile.isExpired treats as never expiring.
    return LoginResult(
      token = json.getString("token"),
      expiresAtSeconds = json.optLong("expires_at", 0),
      email = user?.optString("email") ?: "",
      displayName = profile?.optString("display_name")?.ifEmpty { null },
      username = profile?.optString("username")?.ifEmpty { null },
      domainName = domainName
    )
  }

  private fun postJson(urlStr: String, body: String, token: String?): JSONObject {
    val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      connectTimeout = 15000
      readTimeout = 15000
      doOutput = true
      setRequestProperty("Content-Type", "application/json")
      if (token != null) {
        setRequestProperty("Authorization", "Bearer $token")
      }
    }

    // Closing the writer here finishes the request body before responseCode is read.
    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
    return readResponse(conn)
  }

  private fun getJson(urlStr: String, token: String): JSONObject {
    val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      connectTimeout = 15000
      readTimeout = 15000
      setRequestProperty("Authorization", "Bearer $token")
    }
    return readResponse(conn)
  }

  private fun readResponse(conn: HttpURLConnection): JSONObject {
    val code = conn.responseCode
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    // If there is no error stream, the text is empty and the result is an empty object.
    val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
    conn.disconnect()
    // A non-JSON body, such as an HTML error page, makes this throw, and the public callers catch
    // it.
    return if (text.isBlank()) JSONObject() else JSONObject(text)
  }
}
