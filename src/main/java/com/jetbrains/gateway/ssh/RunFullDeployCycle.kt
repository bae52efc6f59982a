/*
 * Deploys or reuses an IDE backend on a remote host over SSH and returns a thin client handle
 * paired with the connection info for the project. It resolves the project path and looks for
 * backends already serving it. A single match with the requested product code and build number is
 * connected to directly; otherwise checkProjectAlreadyOpened may still return a started client. If
 * nothing is reused, host deployment and client download run concurrently. The host status is
 * awaited and checked, a failed parallel download is retried synchronously, and then the
 * unattended host is connected. Usage statistics are reported on every exit.
 */
package com.jetbrains.gateway.ssh

import com.intellij.internal.statistic.StructuredIdeActivity
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.io.HttpRequests
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.ConnectionInfo
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.checkIfIdeRunningProperly
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.checkProjectAlreadyOpened
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.connectToExistingBackend
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.connectToUnattendedHost
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.downloadThinClient
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.getRealProjectPath
import com.jetbrains.gateway.ssh.SshDeployFlowUtil.getSuitableProjects
import com.jetbrains.gateway.statistics.GatewayUsagesCollector
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.time.Duration

private val logger = logger<SshDeployFlowUtil>()

internal suspend fun runFullDeployCycle(context: SshMultistagePanelContext, lifetime: Lifetime, timeout: Duration): Pair<ThinClientHandle, ConnectionInfo> {
  // Declared outside the try so the finally block can report it; it stays empty if no product is
  // set or an exception is thrown before it is assigned.
  var productCode = ""
  val fullDeployCycleActivity: StructuredIdeActivity = GatewayUsagesCollector.onFullDeployCycleStarted()
  // Set to true just before each successful return, so any exception leaves it false for the
  // statistics call.
  var isSuccess = false
  try {
    logger.info("In coroutine: Full deploy cycle")
    return with(context) {
      val ideWhichWillBeDeployed = ide
      val product = ideWhichWillBeDeployed?.product
      val buildNumber = ideWhichWillBeDeployed?.buildNumber
      productCode = product?.productCode ?: ""
      val remoteCommandsExecutor = remoteCommandsExecutor ?: error("Remote commands executor was not set")
      val originalProjectPath = remoteProjectPath ?: error("Remote project path is not set")
      // Remote operations use this resolved path, while ConnectionInfo keeps the path as
      // originally given.
      val projectPath = getRealProjectPath(remoteCommandsExecutor, originalProjectPath)
      logger.info("Remote projectPath=${projectPath}")
      val sshConfig = sshConfig ?: error("sshConfig executor was not set")

      val projectsOnRemoteHost = getSuitableProjects(remoteCommandsExecutor, projectPath)
      if (projectsOnRemoteHost.isNotEmpty()) {
        // Two or more backends serving the same path abort the cycle with an exception instead of
        // picking one.
        if (projectsOnRemoteHost.size != 1) {
          throw IllegalArgumentException("Remote project \"$projectPath\" opened with several IDE at once")
        }
        val projectFound = projectsOnRemoteHost.single()
        logger.info("Project '${projectPath}' opened in IDE. Status: ${projectFound.toJson()}")
        val existingIDE = getInstalledIDEFrom(projectFound)
        val connectionInfo = ConnectionInfo(sshConfig, existingIDE, originalProjectPath)
        // Reuse needs both values to match. For example, requesting build 233.1 while the host
        // runs 232.5 fails the build check and goes to the else branch.
        if (productCode == existingIDE.product.productCode && buildNumber == existingIDE.buildNumber) {
          logger.info("Ide is already opened for this project and matching desired version. Starting connection right away")
          isSuccess = true
          return connectToExistingBackend(
            lifetime = lifetime,
            remoteCommandsExecutor = remoteCommandsExecutor,
            oldHostStatus = projectFound,
            remoteProjectPath = projectPath) to connectionInfo
        } else {
          // The elvis binds inside the else branch. A known product gives "code-build"; no product
          // gives the build number alone, or the bundle's new-instance text if that is null too.
          val productNameAndBuildNumber = if (product != null) "${productCode}-${buildNumber}" else buildNumber
            ?: GatewayBundle.message("the.new.instance")
          val startedClient = checkProjectAlreadyOpened(
            lifetime = lifetime,
            remoteCommandsExecutor = remoteCommandsExecutor,
            oldHostStatus = projectFound,
            remoteProjectPath = projectPath,
            productToDeploy = productNameAndBuildNumber,
            productCode = productCode)
          // A null result falls through to a fresh deployment below.
          if (startedClient != null) {
            isSuccess = true
            return startedClient to connectionInfo
          }
        }
      }

      // Deployment and client download start together. The host status is awaited first because
      // both the download retry and the connection need it.
      val (hostStatusDeferred, guestClientLoaderDeferred) = asyncDeployHostAndDownloadClient(
        context = context,
        remoteCommandsExecutor = remoteCommandsExecutor,
        remoteProjectPath = projectPath,
        buildNumberToDeploy = buildNumber,
        timeout = timeout
      )

      logger.info("Going to wait all downloads")

      val hostStatus = hostStatusDeferred.await()
      logger.info("Host status: ${hostStatus.toJson()}")
      // Runs before getInstalledIDEFrom, so a backend that is not running properly fails the cycle
      // before any connection info is built.
      checkIfIdeRunningProperly(hostStatus)
      val connectedIDE = getInstalledIDEFrom(hostStatus)
      val connectionInfo = ConnectionInfo(sshConfig, connectedIDE, originalProjectPath)

      try {
        // Rethrows the background download's failure. Only the two exception types below trigger a
        // synchronous retry; any other exception propagates.
        guestClientLoaderDeferred.get()
      }
      catch (e: IOException) {
        logger.warn("Failed to download thin client in parallel", e)
        downloadThinClient(hostStatus) // Retry synchronously
      }
      catch (e: HttpRequests.HttpStatusException) {
        logger.warn("Failed to download thin client in parallel", e)
        downloadThinClient(hostStatus) // Retry synchronously
      }

      logger.info("Connection to remote host starting")
      val clientHandle = connectToUnattendedHost(
        lifetime = lifetime,
        hostStatus = hostStatus,
        remoteCommandsExecutor = remoteCommandsExecutor,
        remoteProjectPath = projectPath
      )
      // Marked successful only after the connection call returns without throwing.
      isSuccess = true
      return@with clientHandle to connectionInfo
    }
  } finally {
    // Runs on every exit, including the early returns and thrown exceptions.
    GatewayUsagesCollector.onFullDeployCycleFinished(fullDeployCycleActivity, productCode, isSuccess)
  }
}
