/*
 * Adds the project-directory row: a label, then the panel's path text field filling a resizable
 * column, whose cell is handed to decorateWithTerminalLink.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.jetbrains.gateway.GatewayBundle

internal class ProjectDirectoryRowBuilder(private val panel: LocateRemoteProjectPanel) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.label(GatewayBundle.message("ssh.project.directory"))
    panel.decorateWithTerminalLink(row.cell(panel.projectPathTextField)
                     .horizontalAlign(HorizontalAlign.FILL).resizableColumn())
  }
}
