/*
 * Stops the backend recorded in an earlier host status by asking the executor to kill the IDE at
 * that path for the given project.
 */
package com.jetbrains.gateway.ssh

import com.intellij.remoteDev.hostStatus.UnattendedHostStatus

internal suspend fun stopPreviousBackend(
  remoteCommandsExecutor: SshCommandsExecutor,
  oldHostStatus: UnattendedHostStatus,
  remoteProjectPath: String
) {
  val pathToIde = oldHostStatus.idePath

  remoteCommandsExecutor.killHostIde(pathToIde, remoteProjectPath)
}
