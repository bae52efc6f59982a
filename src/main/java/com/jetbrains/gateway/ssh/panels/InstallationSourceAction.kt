package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * An "other options" entry: makes [source] the panel's way of getting the IDE.
 */
internal class InstallationSourceAction(
  private val panel: LocateRemoteProjectPanel,
  private val source: LocateRemoteProjectPanel.IdeInstallationSource,
  text: String,
) : DumbAwareAction(text) {
  override fun actionPerformed(event: AnActionEvent) {
    panel.ideSourceStatistics(source)
    panel.installationSource.set(source)
  }
}
