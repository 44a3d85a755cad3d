/*
 * Stand-in for the SUHS sign-in service, which can't be had here: a small HTTP server on 127.0.0.1
 * serving what SuhsApi calls. POST /api/auth/login checks loginIdentifier (email or username) and
 * password against the accounts it is started with and hands out a fresh token; GET /api/auth/me
 * answers for a live Bearer token; POST /api/auth/logout revokes the token. Point SuhsApi at it
 * with the system property suhs.api.base set to baseUrl.
 */
package com.dalritor.browser.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class SuhsAuthServer(
    private val accounts: List<Account>,
    private val sessionSeconds: Long = 3600,
) : AutoCloseable {
    data class Account(
        val email: String,
        val username: String,
        val password: String,
        val displayName: String?,
        val domain: String?,
    )

    private class Session(val account: Account, val expiresAt: Long)

    private val sessions = ConcurrentHashMap<String, Session>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/auth/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        when (route) {
            "POST /api/auth/login" -> {
                val body = JSONObject(exchange.requestBody.bufferedReader().readText())
                val identifier = body.optString("loginIdentifier")
                val account = accounts.firstOrNull {
                    (it.email.equals(identifier, ignoreCase = true) || it.username == identifier) &&
                        it.password == body.optString("password")
                }
                if (account == null) {
                    reply(exchange, 401, JSONObject().put("authenticated", false).put("message", WRONG_LOGIN))
                } else {
                    val newToken = UUID.randomUUID().toString()
                    val session = Session(account, System.currentTimeMillis() / 1000 + sessionSeconds)
                    sessions[newToken] = session
                    reply(exchange, 200, sessionJson(newToken, session))
                }
            }
            "GET /api/auth/me" -> {
                val session = token?.let { sessions[it] }
                if (session == null || session.expiresAt <= System.currentTimeMillis() / 1000) {
                    reply(exchange, 401, JSONObject().put("authenticated", false))
                } else {
                    reply(exchange, 200, sessionJson(token, session))
                }
            }
            "POST /api/auth/logout" -> {
                if (token != null) sessions.remove(token)
                reply(exchange, 200, JSONObject().put("ok", true))
            }
            else -> reply(exchange, 404, JSONObject().put("message", "Not found"))
        }
    }

    private fun sessionJson(token: String, session: Session): JSONObject {
        val account = session.account
        val domains = JSONArray()
        if (account.domain != null) domains.put(JSONObject().put("tld", "suhs").put("name", account.domain))
        return JSONObject()
            .put("authenticated", true)
            .put("token", token)
            .put("expires_at", session.expiresAt)
            .put("user", JSONObject().put("email", account.email))
            .put("profile", JSONObject().put("display_name", account.displayName).put("username", account.username))
            .put("domains", domains)
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        const val WRONG_LOGIN = "That email, username or password is not right."
    }
}
