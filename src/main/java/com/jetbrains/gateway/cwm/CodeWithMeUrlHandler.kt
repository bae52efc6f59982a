package com.jetbrains.gateway.cwm

import com.jetbrains.gateway.impl.GatewayUIService
import com.jetbrains.gateway.thinClientLink.LinkedClientManager
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.URI

/**
 * Joins a session by its link: a thin client is started for it.
 */
object CodeWithMeUrlHandler {
  fun performConnect(link: String, onDone: () -> Unit) {
    LinkedClientManager.getInstance().startNewClient(Lifetime.Eternal, URI.create(link.trim()))
    GatewayUIService.getServiceInstance().connected.fire(Unit)
    onDone()
  }
}
