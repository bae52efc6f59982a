/*
 * Lists the projects kept by SshRecentConnectionsManager under their SSH config, rebuilding one
 * reused panel on each update. Clicking a project path reconnects through GatewayUI.connect with
 * the IDE recorded for it and no deploy.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.api.GatewayRecentConnections
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.ssh.util.generateSshConfigName
import com.jetbrains.rd.util.lifetime.Lifetime
import icons.GatewayCoreIcons
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent

/**
 * The SSH projects opened lately, by host: each shows its project path and IDE, and opens again
 * with that installed IDE, without a deploy.
 */
class SshRecentConnections : GatewayRecentConnections {
  private val view = BorderLayoutPanel().apply { background = WelcomeScreenUIManager.getMainAssociatedComponentBackground() }

  override val id: String
    get() = "ssh.recents"

  override fun getRecentsTitle(): String = GatewayBundle.message("ssh.recents.title")
  override fun getRecentsIcon(): Icon = GatewayCoreIcons.Ssh

  /**
   * Fills the panel before handing it out, and every call returns that same component, so each
   * holder sees the latest rebuild.
   */
  override fun createRecentsView(lifetime: Lifetime): JComponent = view.also { updateRecentView() }

  override fun updateRecentView() {
    val content = panel {
      for (connection in SshRecentConnectionsManager.getInstance().recentConnections) {
        row {
          // The heading takes its config from the first project; when there is none or it cannot
          // be read, the raw config id is shown instead.
          val config = runCatching { connection.projects.first().sshConfig }.getOrNull()
          label(config?.let { "${it.name} (${generateSshConfigName(it.host, it.username, it.port)})" } ?: connection.sshConfigId)
            .applyToComponent { font = JBFont.h3().asBold() }
        }
        for (project in connection.projects) {
          row {
            // Read once while building, so a click reopens with the IDE recorded at that time.
            val ide = project.getIdeVersion()
            cell(ActionLink(project.projectPath)).applyToComponent { addActionListener { reopen(project.sshConfig, ide, project.projectPath) } }
            label("${ide.product.ideName} ${ide.buildNumber}")
          }
        }
      }
    }.apply { border = BorderFactory.createEmptyBorder(20, 24, 24, 24) }
    // The old rows are dropped, and Swing must lay out and paint the new content, or the panel
    // keeps showing the previous rows.
    view.removeAll()
    view.addToCenter(content)
    view.revalidate()
    view.repaint()
  }

  private fun reopen(sshConfig: com.intellij.ssh.config.unified.SshConfig, ide: InstalledIde, projectPath: String) {
    // With deploy false, connect runs the installed IDE at its recorded path instead of a full
    // deploy.
    val context = SshMultistagePanelContext(sshConfig = sshConfig, remoteProjectPath = projectPath, ide = ide, deploy = false)
    GatewayUI.getInstance().connect(context.toParameters())
  }
}
