package com.jetbrains.gateway.ssh

import com.intellij.remote.RemoteCredentials
import com.jetbrains.gateway.thinClientLink.LinkedClientManager
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.net.URI

/**
 * Connects a thin client to a backend on the remote host: the join link's port is forwarded to a
 * local port through SSH, and the client is started on the link rewritten to that local port. A
 * later join link of the client (a restarted backend's) gets a tunnel of its own, and the previous
 * tunnel is closed.
 */
class ClientOverSshTunnelConnector(private val lifetime: Lifetime, private val credentials: RemoteCredentials, private val joinLink: URI) {
  private val tunnels = SequentialLifetimes(lifetime)

  private fun forward(joinLink: URI): URI {
    val localPort = credentials.forwardPort(tunnels.next().lifetime, joinLink.port, 0)
    val localLink = URI(joinLink.scheme, joinLink.userInfo, "127.0.0.1", localPort, joinLink.path, joinLink.query, null)
    return URI.create("$localLink#${joinLink.rawFragment}")
  }

  fun connect(): ThinClientHandle =
    LinkedClientManager.getInstance().startNewClient(lifetime, forward(joinLink)).also { it.joinLinkForwarder = ::forward }
}
