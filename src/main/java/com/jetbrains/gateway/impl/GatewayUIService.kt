package com.jetbrains.gateway.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.Messages
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.ssh.InstalledIde
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.ConnectionInfo
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.runFullDeployCycle
import com.jetbrains.gateway.ssh.runInstalledIde
import com.jetbrains.gateway.welcomeScreen.GatewayPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rd.util.reactive.Signal
import com.intellij.util.application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The application's [GatewayUI]: it resets the bound welcome panel, makes connections, and fires
 * [connected] when one is made.
 */
class GatewayUIService : GatewayUI {
  companion object {
    private val logger = Logger.getInstance(GatewayUIService::class.java)
    private val timeout = Duration.ofMinutes(1)

    fun getServiceInstance(): GatewayUIService = GatewayUI.getInstance() as GatewayUIService
  }

  val connected = Signal<Unit>()

  /** The bound panels, the newest last: a dialog's panel is bound over the main window's. */
  private val gatewayPanels = CopyOnWriteArrayList<GatewayPanel>()

  internal fun setupGatewayPanel(lifetime: Lifetime, panel: GatewayPanel) {
    gatewayPanels.add(panel)
    lifetime.onTermination { gatewayPanels.remove(panel) }
  }

  /** Unbinds the newest panel (a closing dialog's), so the one bound before it is reset again. */
  fun disconnect() {
    gatewayPanels.removeLastOrNull()
  }

  override fun reset() {
    application.invokeAndWait { gatewayPanels.lastOrNull()?.reset() }
  }

  /**
   * Connects in the background by the parameters of a connection (type `ssh`, see
   * [SshMultistagePanelContext.toParameters]): a deploy, or with `deploy=false` the installed IDE
   * at `idePath`. A failure is shown to the user.
   */
  override fun connect(parameters: Map<String, String>, onDone: (() -> Unit)?) {
    require(parameters["type"] == "ssh") { "No connector takes connections of type '${parameters["type"]}'" }
    GlobalScope.launch(Dispatchers.IO) {
      try {
        val context = SshMultistagePanelContext.fromParameters(parameters)
        if (context.deploy) {
          runFullDeployCycle(context, Lifetime.Eternal, timeout)
        }
        else {
          val ide = context.ide as? InstalledIde ?: error("No installed IDE is given to connect to")
          runInstalledIde(ConnectionInfo(context.configForDeployedHost, ide, checkNotNull(context.remoteProjectPath)), Lifetime.Eternal, timeout)
        }
        connected.fire(Unit)
        onDone?.invoke()
      }
      catch (t: Throwable) {
        if (t is CancellationException) return@launch
        logger.warn("Failed to connect with $parameters", t)
        Messages.showErrorDialog(t.message ?: t.toString(), GatewayBundle.message("ssh.deploy.failed.to.connect"))
      }
    }
  }
}
