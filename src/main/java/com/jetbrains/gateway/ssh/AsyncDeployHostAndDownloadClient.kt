/*
 * Starts deploying the remote IDE host and, when a build number is given, downloading the matching
 * thin client, both as children of one coroutine scope. The host job's status comes back as a
 * Deferred. The client result is passed through a CompletableFuture that holds a pair of local
 * paths.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

private val logger = logger<SshDeployFlowUtil>()

internal suspend fun asyncDeployHostAndDownloadClient(
  context: SshMultistagePanelContext,
  remoteCommandsExecutor: SshCommandsExecutor,
  buildNumberToDeploy: String?,
  remoteProjectPath: String,
  timeout: Duration
): Pair<Deferred<UnattendedHostStatus>, CompletableFuture<Pair<Path, Path>>> = coroutineScope {
  val launchHostToConnect = async {
    val hostTarGzDownloader = SshDeployFlowUtil.createTarGzDownloader(context)
    val remoteIdePath = SshDeployFlowUtil.getRemoteIdePath(context, remoteCommandsExecutor.homeDir, hostTarGzDownloader)

    // A link is requested only when a download location is configured and is not empty.
    val shouldCreateLink = !context.downloadLocation.isNullOrEmpty()
    logger.info("Downloading host: Build number=${buildNumberToDeploy}, downloader=$hostTarGzDownloader, remoteIdePath: $remoteIdePath, createLink=$shouldCreateLink")
    SshDeployFlowUtil.deployHost(remoteCommandsExecutor, remoteProjectPath, remoteIdePath, hostTarGzDownloader, timeout, shouldCreateLink)
  }
  val downloadClientFuture = CompletableFuture<Pair<Path, Path>>()
  if (buildNumberToDeploy != null) {
    delay(100)
    // Failures are caught here and passed to the future instead of failing this async block, so a
    // broken client download does not cancel the host deploy running beside it.
    async {
      try {
        logger.info("Downloading Guest async. Version: $buildNumberToDeploy")
        downloadClientFuture.complete(SshDeployFlowUtil.downloadThinClient(buildNumberToDeploy))
      }
      catch (t: Throwable) {
        // control-flow and cancellation exceptions must propagate
        if (t is ControlFlowException || t is CancellationException) throw t
        logger.info("Downloading Guest async failed. ${t.message}")
        downloadClientFuture.completeExceptionally(t)
      }
    }
  }
  else {
    // With no build number there is no client to fetch, so the future completes at once with null,
    // and consumers must accept that value.
    downloadClientFuture.complete(null)
  }
  Pair(launchHostToConnect, downloadClientFuture)
}
