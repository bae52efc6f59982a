package com.jetbrains.gateway.ssh

import com.intellij.remote.RemoteCredentials
import com.jetbrains.gateway.thinClientLink.LinkedClientManager
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.URI

/**
 * Connects a thin client to a backend on the remote host: the join link's port is forwarded to a
 * local port through SSH, and the client is started on the link rewritten to that local port.
 */
class ClientOverSshTunnelConnector(private val lifetime: Lifetime, private val credentials: RemoteCredentials, private val joinLink: URI) {
  fun connect(): ThinClientHandle {
    val localPort = credentials.forwardPort(lifetime, joinLink.port, 0)
    val localLink = URI(joinLink.scheme, joinLink.userInfo, "127.0.0.1", localPort, joinLink.path, joinLink.query, null)
    return LinkedClientManager.getInstance().startNewClient(lifetime, URI.create("$localLink#${joinLink.rawFragment}"))
  }
}
