/*
 * Connects a thin client over SSH to an IDE backend already running on the host, with no
 * deployment step. It builds one commands executor from the SSH config, uses it to fetch the
 * backend status for the requested IDE and project, then connects within the caller's lifetime. It
 * returns the client handle paired with the connection details.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.logger
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.ConnectionInfo
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.SshConnectInfo
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.connectToUnattendedHost
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.getStatusWithSuitableRemoteProject
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.rd.util.lifetime.Lifetime

private val logger = logger<SshDeployFlowUtil>()

suspend fun connectToRunningIdeWithoutDeploy(
  connectInfo: SshConnectInfo, lifetime: Lifetime
): Pair<ThinClientHandle, ConnectionInfo> {
  logger.info("Connect without deploy started")
  logger.info("sshConfig=${connectInfo.sshConfig}")

  val creds = connectInfo.sshConfig.copyToCredentials()
  // The same executor serves both the status query and the later connection.
  val remoteCommandsExecutor = SshCommandsExecutor.create(creds)

  val remoteProjectPath = connectInfo.projectPath
  logger.info("Remote projectPath=$remoteProjectPath")

  val remoteIdePath = connectInfo.idePath

  // A null status aborts the whole connect with an IllegalStateException.
  val status: UnattendedHostStatus = getStatusWithSuitableRemoteProject(remoteCommandsExecutor, remoteIdePath, remoteProjectPath)
               ?: error("Failed to get Backend IDE status")
  val buildNumber = status.appVersion
  logger.info("Build number=${buildNumber}")
  logger.info("In coroutine")
  // The lifetime is passed in, so the thin client connection is tied to the caller's scope.
  val client = connectToUnattendedHost(lifetime, status, remoteCommandsExecutor, remoteProjectPath)
  // The returned ConnectionInfo reuses the original SSH config and project path, paired with the
  // IDE derived from the backend status.
  val ide = getInstalledIDEFrom(status)
  return client to ConnectionInfo(connectInfo.sshConfig, ide, connectInfo.projectPath)
}
