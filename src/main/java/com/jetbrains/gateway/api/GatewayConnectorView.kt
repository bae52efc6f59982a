package com.jetbrains.gateway.api

import javax.swing.JComponent

/**
 * What a connector's button opens: its component replaces the connector list.
 */
interface GatewayConnectorView {
  val component: JComponent
}

/**
 * A connector view that runs an action instead of showing its component.
 */
interface GatewayConnectorAction {
  fun invoke()
}
