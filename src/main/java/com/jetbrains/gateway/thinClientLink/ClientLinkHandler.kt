package com.jetbrains.gateway.thinClientLink

import com.sun.net.httpserver.HttpExchange
import org.jetbrains.ide.HttpRequestHandler

/**
 * Answers a launched client's `/gateway/clientLink?uid=...` request on the built-in server with
 * the client's current join link; an unknown uid is refused.
 */
internal class ClientLinkHandler : HttpRequestHandler() {
  override fun isSupported(exchange: HttpExchange): Boolean = exchange.requestURI.path == "/gateway/clientLink"

  override fun process(exchange: HttpExchange): Boolean {
    val uid = exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("uid=") }?.removePrefix("uid=")
    val manager = LinkedClientManager.getInstance()
    val joinLink = if (uid != null && manager.isKnownClientUid(uid)) manager.getState(uid)?.joinLink else null
    if (joinLink == null) {
      exchange.sendResponseHeaders(403, -1)
      return true
    }
    val body = joinLink.toString().toByteArray()
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.write(body)
    return true
  }
}
