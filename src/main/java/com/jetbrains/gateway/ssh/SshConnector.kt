package com.jetbrains.gateway.ssh

import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.ActionLink
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayConnectorView
import com.jetbrains.gateway.api.GatewayRecentConnections
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.ssh.panels.ChooseSshConfigPanel
import com.jetbrains.gateway.ssh.panels.LocateRemoteProjectPanel
import com.jetbrains.gateway.welcomeScreen.MultistagePanelContainer
import com.jetbrains.gateway.welcomeScreen.MultistagePanelDelegate
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import icons.GatewayCoreIcons
import java.awt.Component
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Connects over SSH: a wizard picks and checks an SSH config, then locates the remote project and
 * its IDE; the connection itself is made by [GatewayUI.connect]. Its class name gives it sort key 2,
 * the first place.
 */
class SshConnector : GatewayConnector {
  override fun getIcon(): Icon = GatewayCoreIcons.Ssh
  override fun getTitle(): String = GatewayBundle.message("connector.ssh.title")
  override val description: String
    get() = GatewayBundle.message("connector.ssh.description")
  override fun getActionText(): String = GatewayBundle.message("connector.ssh.action.name")
  override val titleAdornment: JComponent?
    get() = null

  /** A child tab only once a project has been opened over SSH. */
  override fun getRecentConnections(setContentCallback: (Component) -> Unit): GatewayRecentConnections? =
    SshRecentConnections().takeIf { SshRecentConnectionsManager.getInstance().recentConnections.isNotEmpty() }

  override fun createView(lifetime: Lifetime): GatewayConnectorView {
    val locateProject = LocateRemoteProjectPanel()
    lifetime.onTermination { Disposer.dispose(locateProject.disposable) }
    val container = MultistagePanelContainer(listOf(ChooseSshConfigPanel(), locateProject), SshMultistagePanelContext(),
                                             object : MultistagePanelDelegate<SshMultistagePanelContext> {
      // Back to the connector list once connected, where the recent connection now shows.
      override fun onMultistagePanelDone(context: SshMultistagePanelContext) =
        GatewayUI.getInstance().connect(context.toParameters()) { GatewayUI.getInstance().reset() }

      override fun onMultistagePanelBack(context: SshMultistagePanelContext) = GatewayUI.getInstance().reset()
    })
    return object : GatewayConnectorView {
      override val component: JComponent = container
    }
  }

  override fun getDocumentationLink(): ActionLink? = null
  override fun getConnectorId(): String = "ssh.connector"
}
