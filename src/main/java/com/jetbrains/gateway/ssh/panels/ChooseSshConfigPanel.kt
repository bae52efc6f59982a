/*
 * Refills a combo box with the SSH config manager's configs each time the step is shown, and
 * allows Next only after a live connection check passes. getComponent rebuilds the shared model
 * and keeps the earlier pick. When the check succeeds, onGoingToLeave writes the chosen config,
 * plus an executor built from its credentials, into the context that every wizard step shares.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.ui.ComboBox
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.SshCommandsExecutor
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.util.generateSshConfigName
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import javax.swing.BorderFactory
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.ListCellRenderer

/**
 * First wizard step: picks one of the SSH configs and checks that it connects before going on.
 */
class ChooseSshConfigPanel : MultistagePanel<SshMultistagePanelContext> {
  internal val configs = DefaultComboBoxModel<SshConfig>()
  /**
   * Built once on first use, so every getComponent call returns the same panel, already bound to
   * the configs model.
   */
  private val component by lazy {
    panel {
      row(GatewayBundle.message("ssh.config")) {
        // Each entry reads as its name and user@host:port; for example, config "dev" for user u on
        // host h, port 22, shows "dev (u@h:22)". A null item renders blank.
        comboBox(configs, ListCellRenderer<SshConfig?> { _, value, _, _, _ ->
          JLabel(value?.let { "${it.name} (${generateSshConfigName(it.host, it.username, it.port)})" } ?: "")
        }).horizontalAlign(HorizontalAlign.FILL).resizableColumn()
      }
    }.apply { border = BorderFactory.createEmptyBorder(20, 24, 24, 24) }
  }

  override fun init(context: SshMultistagePanelContext, canGoBackAndForthConsumer: (canGoBack: Boolean, canGoForward: Boolean) -> Unit) {}

  /** The configs are read again each time, keeping the one chosen before. */
  override fun getComponent(context: SshMultistagePanelContext): JComponent {
    // Read before the model is cleared, because clearing drops the selection; when nothing is
    // picked yet, the context's config is preselected.
    val selectedId = (configs.selectedItem as SshConfig?)?.id ?: context.sshConfig?.id
    configs.removeAllElements()
    configs.addAll(SshConfigManager.getInstance(null).configs)
    // When the kept id has vanished, the first entry is picked; on an empty list
    // DefaultComboBoxModel.getElementAt returns null, so nothing is selected and onGoingToLeave
    // refuses Next.
    configs.selectedItem = (0 until configs.size).map { configs.getElementAt(it) }.firstOrNull { it.id == selectedId } ?: configs.getElementAt(0)
    return component
  }

  override fun shouldSkip(context: SshMultistagePanelContext, isForward: Boolean) = false

  /** Forward only with a config that connects; a failed check has shown its error already. */
  override suspend fun onGoingToLeave(context: SshMultistagePanelContext, isForward: Boolean): Boolean {
    // Back never needs a connection.
    if (!isForward) return true
    val config = configs.selectedItem as SshConfig? ?: return false
    if (!SshAuthenticationUi.checkConnectionAndAuthenticate(config).isSucceeded) return false
    // The context is written only after a successful check, so a refused step leaves the earlier
    // config and executor in place.
    context.sshConfig = config
    context.remoteCommandsExecutor = SshCommandsExecutor.create(config.copyToCredentials())
    return true
  }

  override fun onLeave(context: SshMultistagePanelContext, isForward: Boolean) {}
  override fun onEnter(context: SshMultistagePanelContext, isForward: Boolean) {}
  override fun forwardButtonText(): String = GatewayBundle.message("ssh.check.connection.and.continue")
}
