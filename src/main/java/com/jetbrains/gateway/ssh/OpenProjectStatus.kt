/*
 * Gets a status for the project from a remote IDE backend over SSH. It first asks for a status
 * with a suitable project and returns it at once if one exists. Otherwise it waits for any status
 * process still running for the project, starts a detached backend, and polls once per second
 * until a status comes back. Every wait is bounded by one timeout measured from a single start
 * time, and polling also stops when the progress lifetime ends. If the lifetime ends without a
 * status, the backend is killed in the background and null is returned.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.ProgressCoroutineScope
import com.intellij.openapi.rd.util.launchIOBackground
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.intellij.remoteDev.util.createSubProgress
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

import java.time.Duration
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Logs under the SshDeployFlowUtil logger category, not under this class.
 */
private val logger = logger<SshDeployFlowUtil>()

internal class OpenProjectStatus(
  private val remoteCommandsExecutor: SshCommandsExecutor,
  private val remoteIdePath: String,
  private val remoteProjectPath: String,
  private val timeout: Duration,
) {

  context(ProgressCoroutineScope)
  suspend fun awaitStatus(): UnattendedHostStatus? {
    withTextUnderProgressBar(GatewayBundle.message("ssh.deploy.checkingForAlreadyRunningInstance")) {
      logger.info("Checking for already running instance")
      SshDeployFlowUtil.getStatusWithSuitableRemoteProject(remoteCommandsExecutor, remoteIdePath, remoteProjectPath)?.let {
        logger.info("Project already opened: ${it.toJson()}")
        return it
      }
    }

    indicator.fraction = 0.07
    SshDeployFlowUtil.checkCancellation(indicator, this@ProgressCoroutineScope)

    withTextUnderProgressBar(GatewayBundle.message("ssh.deploy.starting")) {
      logger.info("Starting remote IDE backend")
      // Both waiting loops share this start time, so the timeout covers waiting for the old status
      // process and backend startup together.
      val start = System.nanoTime()

      // check if there is status command is already running
      while (progressLifetime.isAlive) {
        SshDeployFlowUtil.errorOnTimeout(start, timeout,
                       "Failed to get IDE status in ${timeout.toSeconds()} seconds. Started status process is stuck.")
        // Checks once per second while a status process for this project is alive, and stops
        // waiting as soon as none is found.
        if (remoteCommandsExecutor.isBackendStatusProcessAlive(remoteProjectPath)) {
          logger.info("waiting for status to finish")
          delay(1000L)
        }
        else {
          break
        }
      }
      val process = SshDeployFlowUtil.startHostIdeInBackgroundAndDetach(remoteCommandsExecutor.rawCredentials, remoteIdePath, remoteProjectPath)
      logger.info("Started remote IDE backend")
      delay(3000L)

      // The sub-progress is worth 0.15 of the parent. Its fraction is elapsed time over the
      // timeout, so 15 s of a 60 s timeout gives 0.25.
      val statusProgress = indicator.createSubProgress(0.15)
      withTextUnderProgressBar(GatewayBundle.message("ssh.deploy.gettingStatus")) {
        var attemptsToGetStatus = 0
        while (progressLifetime.isAlive) {
          SshDeployFlowUtil.checkBackendProcessAlive(remoteCommandsExecutor, remoteProjectPath, process)

          SshDeployFlowUtil.errorOnTimeout(start, timeout, "Failed to get IDE status in ${timeout.toSeconds()} seconds. Probably IDE backend is stuck")
          SshDeployFlowUtil.checkCancellation(indicator, this@ProgressCoroutineScope)
          // polling for remote idea to start
          statusProgress.fraction = (System.nanoTime() - start).toDouble() / timeout.toNanos()

          // Other failures are logged and counted as a missing status so polling goes on.
          // Control-flow and cancellation exceptions are rethrown so cancellation still
          // propagates.
          val status = try {
            SshDeployFlowUtil.getStatusWithSuitableRemoteProject(remoteCommandsExecutor, remoteIdePath, remoteProjectPath)
          }
          catch (e: Throwable) {
            if (e is ControlFlowException || e is CancellationException) {
              throw e
            }
            logger.warn(e)
            null
          }
          // Counts every attempt, failed or not, so the success log shows the total.
          attemptsToGetStatus++
          if (status == null) {
            logger.info("Failed to get status. Attempt: $attemptsToGetStatus")
            delay(1000L)
            continue
          }
          logger.info("Get status in $attemptsToGetStatus attempts, status: ${status.toJson()}")
          return status
        }
      }
    }

    // the progress lifetime ended before any status was received
    Lifetime.Eternal.launchIOBackground {
      // The kill runs on Lifetime.Eternal because the progress lifetime has already ended.
      logger.warn("IDE Backend was started but no url available still. Killing it")
      remoteCommandsExecutor.killHostIde(remoteIdePath, remoteProjectPath)
    }
    return null
  }

}
