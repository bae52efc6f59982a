// Stand-in for the host's built-in web server: a loopback HTTP server whose requests go to the
// handlers that plugin.xml registers as com.intellij.httpRequestHandler.
package org.jetbrains.ide

import com.intellij.openapi.extensions.ExtensionPointName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

abstract class HttpRequestHandler {
  companion object {
    val EP_NAME = ExtensionPointName<HttpRequestHandler>("com.intellij.httpRequestHandler")
  }

  abstract fun isSupported(exchange: HttpExchange): Boolean

  /** Answers the request; false when the handler does not take it. */
  abstract fun process(exchange: HttpExchange): Boolean
}

class BuiltInServerManager private constructor() {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      exchange.use {
        val handled = HttpRequestHandler.EP_NAME.extensionList.any { h -> h.isSupported(it) && h.process(it) }
        if (!handled) it.sendResponseHeaders(404, -1)
      }
    }
    start()
  }

  val port: Int get() = server.address.port

  companion object {
    private val manager by lazy { BuiltInServerManager() }

    @JvmStatic
    fun getInstance(): BuiltInServerManager = manager
  }
}
