/*
 * Shows the Gateway welcome tab in a compact project-modal dialog. The dialog ties a nested
 * lifetime to its disposable. The first connection reported by the Gateway UI service closes the
 * dialog, and ending the lifetime disconnects that service. Size and location are restored from
 * DimensionService at creation and saved again on every resize or move.
 */
package com.jetbrains.gateway.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.DimensionService
import com.intellij.openapi.wm.impl.welcomeScreen.FlatWelcomeFrame
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import com.intellij.util.ui.JBUI
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.impl.GatewayUIService
import com.jetbrains.gateway.welcomeScreen.GatewayWelcomeTabFactory
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rd.util.reactive.adviseOnce
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.Action
import javax.swing.JComponent

class OpenRemoteDevelopmentWelcomeScreenAction : DumbAwareAction() {

  override fun update(event: AnActionEvent) {
    super.update(event)
    // Without an open project the action is both hidden and disabled.
    event.presentation.isEnabledAndVisible = event.project != null
    event.presentation.text = GatewayBundle.message("action.remoteDevelopment.openRemoteDevelopmentWelcomeScreen.title")
  }

  override fun actionPerformed(event: AnActionEvent) {
    val dialog = RemoteDevelopmentWelcomeScreen(event.project)
    dialog.show()
  }

  /**
   * PROJECT modality blocks only the windows of the given project, and the false argument means
   * the dialog can't parent other windows.
   */
  class RemoteDevelopmentWelcomeScreen(private val project: Project?) : DialogWrapper(project, false, IdeModalityType.PROJECT) {

    /**
     * The lifetime ends when the dialog's disposable is disposed, or earlier through the explicit
     * terminate in dispose.
     */
    private val lifetime: LifetimeDefinition = disposable.defineNestedLifetime()

    private val gatewayFactory = GatewayWelcomeTabFactory()
    private val tabbedWelcomeScreen = TabbedWelcomeScreen(listOf(gatewayFactory), false, false)
    private val gatewayUiService: GatewayUIService = GatewayUIService.getServiceInstance()
    private val dimensionService: DimensionService = DimensionService.getInstance()

    init {
      // init builds the content through createCenterPanel, so tabbedWelcomeScreen must already be
      // set, which it is because property initializers run before this block.
      super.init()
      title = GatewayBundle.message("welcome.tab.title")
      // Close the dialog once a connection has been established
      gatewayUiService.connected.adviseOnce(lifetime) {
        close(OK_EXIT_CODE)
      }

      lifetime.onTermination {
        logger.info("Disconnecting from gateway UI service")
        gatewayUiService.disconnect()
      }
      // Each resize or move writes both size and location, so the stored values follow the latest
      // window state.
      window.addComponentListener(object : ComponentAdapter() {
        override fun componentResized(event: ComponentEvent?) {
          saveDialogSizeAndLocation()
        }

        override fun componentMoved(e: ComponentEvent?) {
          saveDialogSizeAndLocation()
        }
      })
      initDialogSize()
    }

    override fun getStyle(): DialogStyle {
      return DialogStyle.COMPACT
    }

    override fun createCenterPanel(): JComponent = tabbedWelcomeScreen

    override fun createActions(): Array<Action> {
      // With no actions and no south panel, the dialog has no button row.
      return arrayOf()
    }

    override fun createSouthPanel(): JComponent? {
      return null
    }

    override fun dispose() {
      // Terminating first runs the disconnect handler while the dialog is still intact, before the
      // base class tears it down.
      lifetime.terminate()
      super.dispose()
    }

    private fun initDialogSize() {
      val savedSize = dimensionService.getSize(DIMENSION_KEY, project)

      // The width of 800 is scaled for HiDPI; as the minimum size, it also keeps a restored size
      // from shrinking the content below the default.
      val defaultSize = JBUI.size(800, FlatWelcomeFrame.DEFAULT_HEIGHT)
      tabbedWelcomeScreen.minimumSize = defaultSize
      window.preferredSize = savedSize ?: defaultSize
      // Location is applied only if one was stored earlier; otherwise the default placement stays.
      dimensionService.getLocation(DIMENSION_KEY, project)?.let {
        setLocation(it)
      }
    }

    fun saveDialogSizeAndLocation() {
      dimensionService.setSize(DIMENSION_KEY, window.size, project)
      dimensionService.setLocation(DIMENSION_KEY, window.location, project)
    }

    companion object {
      val logger = getLogger<RemoteDevelopmentWelcomeScreen>()
      /**
       * Size and location are stored under this key for each project, so each project remembers
       * its own dialog geometry.
       */
      private const val DIMENSION_KEY = "REMOTE_DEVELOPMENT_CONNECTION"
    }
  }

  companion object {
    private val logger = getLogger<OpenRemoteDevelopmentWelcomeScreenAction>()
  }
}
