/*
 * Logs the remote host's environment, then returns the projects opened there.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.logger
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus

private val logger = logger<SshDeployFlowUtil>()

fun logEnvironmentAndGetOpenedProjects(remoteCommandsExecutor: SshCommandsExecutor): List<UnattendedHostStatus> {
  // A failure while fetching the environment is only logged as a warning, so it never stops the
  // project query.
  try {
    val environment = remoteCommandsExecutor.getEnv()
    logger.info("Environment: $environment")
  } catch (t: Throwable) {
    logger.warn("Failed to get environment", t)
  }
  return remoteCommandsExecutor.getOpenedProjects()
}
