package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import java.awt.Component
import javax.swing.JPopupMenu

/**
 * The rows of [LocateRemoteProjectPanel]: project folder, IDE version (or the download link, or the
 * local archive, by the chosen source), the custom install path when chosen, and the help text whose
 * link offers the other options.
 */
internal class LocateRemoteProjectPanelBuilder(private val panel: LocateRemoteProjectPanel, private val context: SshMultistagePanelContext) : (Panel) -> Unit {
  override fun invoke(builder: Panel) {
    builder.row(init = ProjectDirectoryRowBuilder(panel))
    builder.row(init = IdeVersionRowBuilder(panel, context))
    builder.row(GatewayBundle.message("ssh.download.link")) {
      cell(panel.downloadLinkTextField).horizontalAlign(HorizontalAlign.FILL).resizableColumn()
    }.visibleIf(panel.installationSource.toPredicate { it == LocateRemoteProjectPanel.IdeInstallationSource.CustomLink })
    builder.row(GatewayBundle.message("ssh.local.archive")) {
      cell(panel.localTarGzTextField).horizontalAlign(HorizontalAlign.FILL).resizableColumn()
    }.visibleIf(panel.installationSource.toPredicate { it == LocateRemoteProjectPanel.IdeInstallationSource.LocalArchive })
    builder.row(GatewayBundle.message("ssh.install.path")) {
      cell(panel.installPathTextField).horizontalAlign(HorizontalAlign.FILL).resizableColumn()
    }.visibleIf(panel.useCustomInstallPath.toPredicate())
    builder.row {
      val help = text(panel.getInstallationHelp()) { event -> showOtherOptions(event.source as Component) }.component
      // The help names the chosen source and install path, so it is rewritten when either changes.
      val update = { _: Any -> javax.swing.SwingUtilities.invokeLater { help.text = "<html>${panel.getInstallationHelp()}</html>" } }
      panel.installationSource.afterChange(update)
      panel.useCustomInstallPath.afterChange(update)
    }
  }

  private fun showOtherOptions(invoker: Component) {
    val menu = JPopupMenu()
    for (action in panel.createOtherOptionsActions().getChildren()) {
      if (action == null) menu.addSeparator()
      else menu.add(action.templateText).addActionListener { action.actionPerformed(AnActionEvent(null)) }
    }
    menu.show(invoker, 0, invoker.height)
  }
}
