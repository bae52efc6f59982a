package com.jetbrains.gateway.ssh

import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.Duration

internal suspend fun runInstalledIde(connectInfo: SshDeployFlowUtil.ConnectionInfo, lifetime: Lifetime, timeout: Duration): Pair<ThinClientHandle, SshDeployFlowUtil.ConnectionInfo> {
  val config = connectInfo.sshConfig
  val credentials = config.copyToCredentials()
  val remoteCommandsExecutor = SshCommandsExecutor.create(credentials)

  // error() throws IllegalStateException, so a missing IDE aborts before any remote project
  // lookup.
  if (!SshDeployFlowUtil.checkIdeProperlyInstalled(remoteCommandsExecutor, connectInfo.ide.pathToIde)) {
    error("Failed to find IDE at '${connectInfo.ide.pathToIde}'.\nTry to make new connection")
  }

  // Resolve the project path on the host once; status lookup, attaching and opening all use this
  // resolved path.
  val realProjectPath = SshDeployFlowUtil.getRealProjectPath(remoteCommandsExecutor, connectInfo.projectPath)

  val remoteHostStatus = SshDeployFlowUtil.getStatusWithSuitableRemoteProject(remoteCommandsExecutor, connectInfo.ide.pathToIde, realProjectPath)

  if (remoteHostStatus != null) {
    val ideFromBackend = getInstalledIDEFrom(remoteHostStatus)

    val isSameIde = (ideFromBackend.buildNumber == connectInfo.ide.buildNumber &&
                     ideFromBackend.product == connectInfo.ide.product)

    if (!isSameIde) {
      val productCodeWithBuild = "${connectInfo.ide.product.productCode}-${connectInfo.ide.buildNumber}"
      // Attaching is tried only when the running backend reports a different build or product than
      // the one requested.
      val handle = SshDeployFlowUtil.checkProjectAlreadyOpened(lifetime, remoteCommandsExecutor, remoteHostStatus, realProjectPath, productCodeWithBuild, connectInfo.ide.product.productCode)

      if (handle != null) {
        // Report the backend's own IDE so the caller records what is actually running, while
        // keeping the project path as given.
        return handle to SshDeployFlowUtil.ConnectionInfo(config, ideFromBackend, connectInfo.projectPath)
      }
    }
  }

  // A null status from openProject becomes an IllegalStateException.
  val openedHostStatus = SshDeployFlowUtil.openProject(remoteCommandsExecutor, realProjectPath, connectInfo.ide.pathToIde, timeout)
                          ?: error("Failed to open project. Try again or make new connection.")
  SshDeployFlowUtil.checkIfIdeRunningProperly(openedHostStatus)
  val buildNumber = openedHostStatus.appVersion
  SshDeployFlowUtil.logger.info("Build number=$buildNumber")
  SshDeployFlowUtil.logger.info("In coroutine")
  val clientHandle = SshDeployFlowUtil.connectToUnattendedHost(lifetime, openedHostStatus, remoteCommandsExecutor, realProjectPath)
  return clientHandle to connectInfo
}
