/*
 * Extension-point contract for connectors. Each connector supplies an icon, titles and a
 * description, and may supply an adornment and recent connections. Each builds its view for a
 * given Lifetime. The companion collects the registered implementations, keeps those whose
 * isAvailable is true, and orders them by a fixed rank.
 */
package com.jetbrains.gateway.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.ActionLink
import com.jetbrains.gateway.thirdParty.InstallPluginConnectorBase
import com.jetbrains.rd.util.lifetime.Lifetime

import java.awt.Component

import javax.swing.Icon
import javax.swing.JComponent

interface GatewayConnector {
  companion object {
    val EP = ExtensionPointName<GatewayConnector>("com.jetbrains.gatewayConnector")
    /**
     * Recomputed on every access from the extension list; sortedBy is stable, so connectors with
     * equal rank keep registration order.
     */
    val connectors: List<GatewayConnector>
      get() = EP
        .extensionList
        .filter { it.isAvailable() }
        .sortedBy {
          // Lower rank sorts first, e.g. SshConnector (2) precedes any unlisted connector (6) and
          // CodeWithMeConnector (12) comes last; InstallPluginConnectorBase subclasses get 10
          // before any name is checked.
          when (it) {
            is InstallPluginConnectorBase -> 10
            else -> when(it.javaClass.simpleName) {
              "CodeWithMeConnector" -> 12
              "LinkedClientProxyingConnector" -> 8
              "SpaceGatewayConnector" -> 4
              "SshConnector" -> 2
              else -> 6
            }
          }
        }
  }

  fun getIcon(): Icon
  @NlsContexts.DialogTitle fun getTitle(): String

  /**
   * Text of the connector's action button
   */
  @NlsContexts.Button fun getActionText(): String

  @get:NlsContexts.Label
  val description: String?

  /**
   * UI element shown beside the connector title
   */
  val titleAdornment: JComponent?
  fun getRecentConnections(setContentCallback: (Component) -> Unit): GatewayRecentConnections? = null
  fun createView(lifetime: Lifetime): GatewayConnectorView
  fun getDocumentationLink(): ActionLink?

  fun getConnectorId(): String = ""
  @JvmDefault
  fun isAvailable(): Boolean = true
  fun initProcedure() {}
}
