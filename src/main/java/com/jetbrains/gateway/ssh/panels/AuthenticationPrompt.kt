package com.jetbrains.gateway.ssh.panels

import com.intellij.ssh.ui.SshPasswordPrompt
import com.intellij.ssh.ui.unified.SshUiData
import com.intellij.util.application

/**
 * Asks a password or key passphrase the SSH connection lacks in [AuthenticationDialog].
 */
class AuthenticationPrompt : SshPasswordPrompt {
  override fun prompt(host: String, request: SshPasswordPrompt.Request, data: SshUiData): Boolean {
    var isOK = false
    application.invokeAndWait { isOK = AuthenticationDialog(host, request, data).showAndGet() }
    return isOK
  }
}
