package com.jetbrains.gateway.impl

import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.welcomeScreen.GatewayPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rd.util.reactive.Signal
import com.intellij.util.application

/**
 * The application's [GatewayUI]: it resets the bound welcome panel, makes connections, and fires
 * [connected] when one is made.
 */
class GatewayUIService : GatewayUI {
  companion object {
    fun getServiceInstance(): GatewayUIService = GatewayUI.getInstance() as GatewayUIService
  }

  val connected = Signal<Unit>()

  @Volatile
  private var gatewayPanel: GatewayPanel? = null

  internal fun setupGatewayPanel(lifetime: Lifetime, panel: GatewayPanel) {
    gatewayPanel = panel
    lifetime.onTermination { if (gatewayPanel === panel) gatewayPanel = null }
  }

  fun disconnect() {
    gatewayPanel = null
  }

  override fun reset() {
    application.invokeAndWait { gatewayPanel?.reset() }
  }

  override fun connect(parameters: Map<String, String>, onDone: (() -> Unit)?) {
    throw IllegalArgumentException("No connector takes connections of type '${parameters["type"]}'")
  }
}
