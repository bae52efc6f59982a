/*
 * Decides from the guessed remote OS whether deployment may go on, and tells the user through an
 * error dialog when it may not.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.ProgressCoroutineScope
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.jetbrains.gateway.GatewayBundle

private val logger = logger<SshDeployFlowUtil>()

internal suspend fun ProgressCoroutineScope.checkRemoteOS(remoteCommandsExecutor: SshCommandsExecutor): Boolean {
  val remoteOs = remoteCommandsExecutor.rawCredentials.guessOs
  logger.info("Remote OS guessed as $remoteOs")
  if (remoteOs.osKind == DeployTargetOS.OSKind.Linux && remoteOs.osArch == DeployTargetOS.OSArch.X86_64) {
    return true
  }
  else if (Registry.`is`("com.jetbrains.gateway.mac.deploy.enabled", false)) {
    if (remoteOs.osKind == DeployTargetOS.OSKind.MacOs) {
      return true
    }
  }
  // The dialog is queued with invokeLater, so it appears on the UI thread and false is returned
  // without waiting for the user to close it.
  application.invokeLater {
    Messages.showErrorDialog(GatewayBundle.message("ssh.deploy.unsupported.os.error.dialog.message"),
                             GatewayBundle.message("ssh.deploy.unsupported.os.error.dialog.title"))
  }
  return false
}
