package com.jetbrains.gateway.ssh

import com.intellij.openapi.rd.util.withModalProgressContext
import com.intellij.openapi.ui.Messages
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.net.URI
import kotlinx.coroutines.delay

/**
 * Every exception ends up in the outer catch and is only logged, so monitoring failures never
 * reach the caller.
 */
internal suspend fun startBackendRestartMonitoring(startingBackendPid: Long, lifetime: Lifetime, remoteCommandsExecutor: SshCommandsExecutor,
                                                   remoteIdePath: String, remoteProjectPath: String, thinClientHandle: ThinClientHandle) {
  try {
    SshDeployFlowUtil.logger.info("Starting remote backend monitoring")
    var lastBackendPid = startingBackendPid
    // Budget of failed checks: 13 attempts with a 5 s delay each is about 65 s before giving up.
    // The outer poll and the reconnect loop below share this counter.
    var attemptsLeftWithDeadRemoteProcess = SshDeployFlowUtil.monitoringDefaultRemainingTries
    while (lifetime.isAlive && attemptsLeftWithDeadRemoteProcess > 0) {
      delay(SshDeployFlowUtil.monitoringDefaultTryDelayMs)
      SshDeployFlowUtil.logger.debug("Performing remote backend restart check")

      // Both exception types count as a dead or not-yet-started backend and each one uses up one
      // attempt.
      val backendPid = try {
        remoteCommandsExecutor.getBackendPid(remoteIdePath, remoteProjectPath)
      }
      catch (e: IllegalStateException) {
        attemptsLeftWithDeadRemoteProcess--
        SshDeployFlowUtil.logger.warn("Remote backend died. waiting for the new pid!")
        continue
      }
      catch (e: RemoteCommandException) {
        attemptsLeftWithDeadRemoteProcess--
        SshDeployFlowUtil.logger.warn("Remote backend died, but looks like it's not started yet!", e)
        continue
      }
      // An unchanged pid means the backend is healthy, so the full budget is restored.
      if (lastBackendPid == backendPid) {
        attemptsLeftWithDeadRemoteProcess = SshDeployFlowUtil.monitoringDefaultRemainingTries
        SshDeployFlowUtil.logger.debug("Remote backend has the same pid as before. This is fine.")
        continue
      }
      // A different pid means the backend restarted. The client is told to reconnect before the
      // new join link is looked up.
      thinClientHandle.notifyReconnect()
      val message = GatewayBundle.message("reconnecting.to.project.0", remoteProjectPath)
      val restartedSuccessfully = withModalProgressContext(message) {
        lastBackendPid = backendPid
        SshDeployFlowUtil.logger.info("New backend pid: $lastBackendPid")
        // This loop continues from whatever budget the outer checks left, so earlier failures
        // shorten the reconnect window.
        while (lifetime.isAlive && attemptsLeftWithDeadRemoteProcess > 0) {
          try {
            val remoteHostStatus = SshDeployFlowUtil.getStatusWithSuitableRemoteProject(remoteCommandsExecutor,
                                                                                        remoteIdePath,
                                                                                        remoteProjectPath,
                                                                                        false)
            if (remoteHostStatus != null) {
              // single() throws unless exactly one project matches, and a null project list throws
              // too. The catch below handles both, and the attempt is spent.
              val newJoinLink = remoteHostStatus.projects!!.single { project -> project.projectPath == remoteProjectPath }.joinLink
              val newJoinLinkUri = URI.create(newJoinLink)
              SshDeployFlowUtil.logger.info("Found new join link! passing it to client. link=$newJoinLink")
              thinClientHandle.updateJoinLink(newJoinLinkUri, true)
              break
            }
            else {
              SshDeployFlowUtil.logger.info("Status for project \"$remoteProjectPath\" is not ready. waiting...")
            }
          }
          catch (t: Throwable) {
            SshDeployFlowUtil.logger.warn("Failed to get status for project \"$remoteProjectPath\". exception:", t)
          }
          // Only a failed try spends an attempt, so a success on the last one is still a success.
          attemptsLeftWithDeadRemoteProcess--
          delay(SshDeployFlowUtil.monitoringDefaultTryDelayMs)
        }
        // If the lifetime ends while budget remains, this returns true, so no error dialog is
        // shown.
        return@withModalProgressContext attemptsLeftWithDeadRemoteProcess > 0
      }
      SshDeployFlowUtil.logger.debug("isRestartedSuccessfully=$restartedSuccessfully")
      if (!restartedSuccessfully) {
        // A failed reconnect closes the client and stops monitoring entirely.
        thinClientHandle.close()
        Messages.showErrorDialog(GatewayBundle.message("dialog.message.failed.to.reconnect.to.remote.project.try.connecting.again"),
                                 GatewayBundle.message("dialog.title.unable.to.reconnect"))
        break
      }
      // After a successful reconnect the budget starts over.
      attemptsLeftWithDeadRemoteProcess = SshDeployFlowUtil.monitoringDefaultRemainingTries
    }

    if (attemptsLeftWithDeadRemoteProcess <= 0) {
      SshDeployFlowUtil.logger.warn("Remote backend monitoring failed. stopping")
    }
  }
  catch (t: Throwable) {
    SshDeployFlowUtil.logger.warn("Unhandled exception in remote host monitoring", t)
  }
}
