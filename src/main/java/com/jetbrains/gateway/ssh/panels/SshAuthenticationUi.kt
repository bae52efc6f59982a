package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.Messages
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.application
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.util.checkSshConnectionUnderModalProgress

/**
 * Connection-check entry point for the SSH UI. A failed check is reported to the user in an error
 * dialog before a failed status is returned.
 */
internal object SshAuthenticationUi {
  private val logger = Logger.getInstance(SshAuthenticationUi::class.java)

  /**
   * Checks the ssh connection and authentication, returns the check status
   */
  suspend fun checkConnectionAndAuthenticate(sshConfig: SshConfig): SshConnectionStatus {
    return checkConnectionAndAuthenticateUnderProgress(sshConfig)
  }

  /**
   * Try to connect via SSH, if there is any issue then display an error message to
   * the user. Returns an [SshConnectionStatus] telling whether the connection succeeded.
   *
   * The method must be run from EDT
   */
  private suspend fun checkConnectionAndAuthenticateUnderProgress(sshConfig: SshConfig): SshConnectionStatus {
    // Must run on EDT because it blocks under a modal progress and then may show a modal error
    // dialog.
    application.assertIsDispatchThread()
    val credentials = sshConfig.copyToCredentials()
    val connectionCheckResult = checkSshConnectionUnderModalProgress(credentials)
    if (connectionCheckResult.isSucceeded) {
      return SshConnectionStatus(true)
    }
    // With no details from the check, the generic message is shown; otherwise the details are
    // embedded in the message.
    val errorMessage = when (val details = connectionCheckResult.errorMessage) {
      null -> GatewayBundle.message("ssh.deploy.failed.to.connect")
      else -> GatewayBundle.message("ssh.deploy.failed.to.connect.details", details)
    }
    Messages.showErrorDialog(errorMessage, GatewayBundle.message("ssh.deploy.sshConnectionCheckFailed"))
    // A failed status is returned only after the dialog has been shown.
    return SshConnectionStatus(false)
  }

  data class SshConnectionStatus(val isSucceeded: Boolean)
}
