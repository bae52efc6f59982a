/*
 * Builds the IDE-version combo box row, which is shown only while the installation source is the
 * suggestion list. Its renderer draws a loading spinner for the default entry until loading
 * finishes. Otherwise it draws each IDE's icon, name, version, build and status, with a separator
 * where the product code changes. Once the combo exists, a pooled thread gathers installed and
 * available IDEs and refills the shared model on the event thread. It then picks a selection, sets
 * the loaded flag and refreshes either the open popup or the component.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.SeparatorWithText
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.CachingProductsJsonWrapper
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.IdeWithStatus
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.guessOs
import com.jetbrains.gateway.ssh.getIdeToShow
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

internal class IdeVersionRowBuilder(private val panel: LocateRemoteProjectPanel, private val context: SshMultistagePanelContext) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row
      .comboBox(
        panel.comboBoxModel,
        object : ListCellRenderer<IdeWithStatus?> {
          override fun getListCellRendererComponent(
            list: JList<out IdeWithStatus?>?,
            value: IdeWithStatus?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean,
          ): Component {
            // Until the background load sets ideVersionsLoaded, the default placeholder is drawn
            // as a spinner with a loading message instead of its details.
            if (!panel.ideVersionsLoaded.get() && value == panel.defaultIde) {
              return JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                add(JLabel(AnimatedIcon.Default.INSTANCE))
                add(JLabel(GatewayBundle.message("ssh.loading.ide.versions")))
              }
            }
            return when (value) {
              null -> JLabel()
              else -> JPanel(VerticalLayout(0)).also {
                val previous = if (index == 0) null else panel.comboBoxModel.getElementAt(index - 1)
                // A separator goes above any entry whose product code differs from the entry just
                // before it in the model; the entry at index 0 has no predecessor and never gets
                // one.
                if (previous != null && previous.product.productCode != value.product.productCode) {
                  it.add(SeparatorWithText())
                }
                val ideWithVersionComponent = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                  add(JLabel(value.product.icon))
                  add(JLabel(value.product.ideName))
                  // Reads as "version (build) | status", drawn in the disabled label colour so it
                  // stands apart from the IDE name.
                  add(JLabel(value.presentableVersion + " (" + value.buildNumber + ")" + " | " + value.status.str).apply {
                    foreground = UIUtil.getLabelDisabledForeground()
                  })
                  background = JBUI.CurrentTheme.List.background(isSelected, cellHasFocus)
                }


                it.add(ideWithVersionComponent)
                // Both the inner row and the outer panel take the list selection colours, so the
                // whole cell, separator area included, shows as selected.
                it.background = JBUI.CurrentTheme.List.background(isSelected, cellHasFocus)
              }
            }
          }
        },
      )
      .apply {
        applyToComponent {
          // Allows the AnimatedIcon spinner used by the renderer to keep animating inside the
          // combo.
          putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
          // The lookup runs on a pooled thread, and every change to the model or the component
          // below is posted back with invokeAndWait.
          ApplicationManager.getApplication().executeOnPooledThread {
            try {
              // With no executor, an empty installed list is passed on and a warning is logged.
              val installedIDEs = context.remoteCommandsExecutor?.installedIDEs ?: run {
                LocateRemoteProjectPanel.LOG.warn("Have no ssh command executor to get installed IDEs")
                emptyList()
              }
              // Unknown OS and architecture are used when there are no credentials to guess from.
              val deployTargetOS = context.remoteCommandsExecutor?.rawCredentials?.guessOs ?: DeployTargetOS(DeployTargetOS.OSKind.Unknown, DeployTargetOS.OSArch.Unknown)
              // Collects the available IDEs of every product flagged showInGateway for the guessed
              // target OS.
              val all = IntelliJPlatformProduct.values()
                .filter { it.showInGateway }
                .flatMap { CachingProductsJsonWrapper.getAvailableIdes(it, deployTargetOS) }

              val toShow = getIdeToShow(installedIDEs, all).sorted()
              // The model fires its events to the combo box, so it is changed on the event thread.
              ApplicationManager.getApplication().invokeAndWait {
                panel.comboBoxModel.apply {
                  removeAllElements()
                  addAll(toShow)
                }

                if (toShow.isNotEmpty()) {
                  val preselectedIDE = getIdeIndexToSelect(toShow)
                  panel.comboBoxModel.apply {
                    // When getIdeIndexToSelect returns -1, meaning no preferred entry, the first
                    // entry is selected.
                    selectedItem = getElementAt(if (preselectedIDE == -1) 0 else preselectedIDE)
                  }
                }
                else {
                  LocateRemoteProjectPanel.LOG.warn("Has no IDEs to show")
                }
              }
              // Set only after the model is filled, so the renderer stops showing the spinner once
              // real entries are present.
              panel.ideVersionsLoaded.set(true)

              // An open popup is hidden and shown again so that it is rebuilt with the new
              // entries.
              if (popup?.isVisible == true) {
                // re-open the visible popup so it shows the updated list
                ApplicationManager.getApplication().invokeAndWait {
                  popup?.hide()
                  popup?.show()
                }
              }
              else {
                ApplicationManager.getApplication().invokeAndWait {
                  revalidate()
                  updateUI()
                  repaint()
                }
              }
            }
            catch (e: IllegalStateException) {
              LocateRemoteProjectPanel.LOG.error(e)
            }
          }
        }
      }
      .horizontalAlign(HorizontalAlign.FILL).resizableColumn()
      .label(GatewayBundle.message("ssh.ide.version"))
      .visibleIf(panel.installationSource.toPredicate { it == LocateRemoteProjectPanel.IdeInstallationSource.SuggestionList })


  }

}
