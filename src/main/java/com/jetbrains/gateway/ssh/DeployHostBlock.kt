/*
 * Deploys the IDE backend to the remote machine at remoteIdePath, or skips the download when a
 * marker file shows an earlier deployment finished. The marker is checked first. If it is missing,
 * the code creates the directory and checks free space. It then downloads a tar.gz beside the
 * directory, expands it, writes the marker, deletes the archive and optionally links a custom
 * install path. The progress fraction steps through 0.1, 0.65 and 0.85, and cancellation is
 * checked between stages.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.ProgressCoroutineScope
import com.intellij.remoteDev.util.createSubProgress
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.statistics.GatewayUsagesCollector

private val logger = logger<SshDeployFlowUtil>()

/**
 * Deploys Remote Development Host to the remote machine via ssh (or reuses already deployed one).
 */
internal suspend fun ProgressCoroutineScope.deployHostBlock(
  remoteCommandsExecutor: SshCommandsExecutor,
  remoteIdePath: String,
  remoteHostDownloader: RemoteHostBackendDownloader,
  hasCustomInstallPath: Boolean,
) {
  logger.info("Starting remote host deployment")

  // Assigned inside the progress lambda, so it must be a var declared outside it.
  var shouldDeployHost = false
  withTextUnderProgressBar(GatewayBundle.message("ssh.deploy.checkingAlreadyDownloaded")) {
    // the marker file is only written once the archive has been fully expanded
    shouldDeployHost = !remoteCommandsExecutor.isPathPresentOnRemote("$remoteIdePath/.expandSucceeded", FileSystemItem.File)
  }
  indicator.fraction = 0.1

  SshDeployFlowUtil.checkCancellation(indicator, this)

  if (!shouldDeployHost) {
    logger.info("Remote host IDE already downloaded -> not downloading")
  }
  else {
    logger.info("Remote IDE Backend not found. Going to download and expand")
    val backendDownloadActivity = GatewayUsagesCollector.onDownloadIdeBackendStarted()
    var isSucceeded = false
    withTextAboveProgressBar(GatewayBundle.message("ssh.deploy.downloadProcess")) {
      try {
        // Passed to the downloader so the download reports into its own slice of the overall
        // indicator.
        val subProgress = indicator.createSubProgress(0.5)

        remoteCommandsExecutor.createPathOnRemote(remoteIdePath)

        val availableSpace = remoteCommandsExecutor.getAvailableSpace(remoteIdePath)
        // The comparison is <=, so a host with exactly this many free bytes is still rejected.
        if (availableSpace <= 4294967296L) {
          logger.info("Not enough space on host: Available $availableSpace, need 4294967296")
          error("Host should have at least 4Gb to deploy IDE backend.")
        }

        // Trailing slashes are trimmed so the archive sits next to the directory. For example,
        // "/opt/ide/" gives "/opt/ide.tar.gz".
        val tarGzLocation = "${remoteIdePath.trimEnd('/')}.tar.gz"
        withTextUnderProgressBar(GatewayBundle.message("ssh.deploy.downloading")) {
          logger.info("Start downloading: $remoteHostDownloader")
          remoteHostDownloader.downloadTarGzOnRemote(progressLifetime, remoteCommandsExecutor, tarGzLocation, availableSpace, subProgress)
        }
        SshDeployFlowUtil.checkCancellation(indicator, this@deployHostBlock)

        indicator.fraction = 0.65
        withTextUnderProgressBar(GatewayBundle.message("ssh.deploy.expandingArchive")) {
          logger.info("Expanding IDE archive: src=$tarGzLocation  dst=$remoteIdePath")
          remoteCommandsExecutor.expandArchive(tarGzLocation, remoteIdePath, 600000L)
          // The marker is written only after expandArchive returns. If expansion throws, no marker
          // exists and the next run downloads again.
          remoteCommandsExecutor.createPathOnRemote(
            "${remoteIdePath}/.expandSucceeded",
            FileSystemItem.File
          )
          remoteCommandsExecutor.removePathOnRemote(tarGzLocation)
        }

        if (hasCustomInstallPath) {
          SshDeployFlowUtil.createLinkToCustomInstallPath(remoteCommandsExecutor, remoteIdePath, remoteHostDownloader.downloadHash)
        }

        // Set only after every step succeeds, so any exception above makes the finally block
        // report a failed download.
        isSucceeded = true
        logger.info("Remote host IDE downloaded and expanded")
      } finally {
        GatewayUsagesCollector.onDownloadIdeBackendFinished(backendDownloadActivity, SshDeployFlowUtil.getProductId(remoteCommandsExecutor, remoteIdePath), isSucceeded)
      }
    }
  }

  indicator.fraction = 0.85

  SshDeployFlowUtil.checkCancellation(indicator, this)
}
