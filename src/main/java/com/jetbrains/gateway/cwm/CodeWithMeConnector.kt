/*
 * Code With Me connector. Its title, description and action text come from GatewayBundle message
 * keys and its icon is GatewayCoreIcons.Link. It offers no title adornment or documentation link.
 */
package com.jetbrains.gateway.cwm

import com.intellij.ui.components.ActionLink
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayConnectorView
import com.jetbrains.rd.util.lifetime.Lifetime

import icons.GatewayCoreIcons

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

internal class CodeWithMeConnector : GatewayConnector {
  override fun getIcon(): Icon = GatewayCoreIcons.Link
  override fun getTitle(): String = GatewayBundle.message("connector.cwm.title")
  override val description: String
    get() = GatewayBundle.message("connector.cwm.description")
  override fun getActionText(): String = GatewayBundle.message("connector.cwm.action.name")
  override val titleAdornment: JComponent?
    get() = null
  /**
   * Each call returns a new, empty JPanel; the given lifetime is not used.
   */
  override fun createView(lifetime: Lifetime): GatewayConnectorView = object : GatewayConnectorView {
    override val component: JComponent = JPanel()
  }
  override fun getDocumentationLink(): ActionLink? = null
  /**
   * This id is fixed, whereas the ordering in GatewayConnector.connectors recognises this class by
   * its simple name instead.
   */
  override fun getConnectorId(): String {
    return "cwm.connector"
  }
}
