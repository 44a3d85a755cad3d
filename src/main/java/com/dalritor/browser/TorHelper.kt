package com.dalritor.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Detection and intent helpers for Orbot, the Tor client, and its local SOCKS proxy.
 */
object TorHelper {
  const val ORBOT_PACKAGE = "org.torproject.android"
  const val ORBOT_SOCKS_HOST = "127.0.0.1"
  const val ORBOT_SOCKS_PORT = 9050
  const val ORBOT_PROXY_URL = "socks://$ORBOT_SOCKS_HOST:$ORBOT_SOCKS_PORT"

  fun isOrbotInstalled(context: Context): Boolean {
    return try {
      // A package without a launcher activity also counts as not installed.
      context.packageManager.getLaunchIntentForPackage(ORBOT_PACKAGE) != null
    } catch (e: Exception) {
      false
    }
  }

  /**
   * True when something accepts a connection on Orbot's local SOCKS port within a short timeout.
   * This blocks, so it should be called from a background thread.
   */
  fun isOrbotReachable(): Boolean {
    return try {
      Socket().use { socket ->
        socket.connect(InetSocketAddress(ORBOT_SOCKS_HOST, ORBOT_SOCKS_PORT), CONNECT_TIMEOUT_MS)
      }
      // Reached only if the connect succeeded within CONNECT_TIMEOUT_MS (1500 ms); a refusal or a
      // timeout lands in the catch.
      true
    } catch (e: Exception) {
      false
    }
  }

  private const val CONNECT_TIMEOUT_MS = 1500

  fun openOrbotInPlayStore(context: Context) {
    try {
      context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$ORBOT_PACKAGE"))
      )
    } catch (e: ActivityNotFoundException) {
      // Used when no app handles the market scheme; an exception from this second start goes to
      // the caller.
      context.startActivity(
        Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=$ORBOT_PACKAGE")
        )
      )
    }
  }

  fun openOrbotApp(context: Context): Boolean {
    return try {
      // Gives false when the package has no launch intent.
      val launchIntent = context.packageManager.getLaunchIntentForPackage(ORBOT_PACKAGE) ?: return false
      // NEW_TASK lets the launch work from a non-Activity context.
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(launchIntent)
      true
    } catch (e: Exception) {
      false
    }
  }
}
