/*
 * Gathers Gateway log folders into one zip in a background task. For each recent SSH connection
 * that has projects and a readable home directory, it maps each project's remote logs folder and
 * local client logs folder to target folders beside the IDE log file. It downloads the remote
 * folders over one SFTP channel per connection, and after all connections it copies the client
 * folders, packs the logs into a zip and reveals it. getPathsForProjects fills the two path maps,
 * and the download methods read them, so paths must be gathered before either download runs.
 */
package com.jetbrains.gateway.actions

import com.intellij.ide.actions.CollectZippedLogsAction
import com.intellij.ide.actions.RevealFileAction
import com.intellij.idea.LoggerFactory
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.io.FileUtil
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.SftpChannelNoSuchFileException
import com.intellij.ssh.SshException
import com.intellij.ssh.connectionBuilder
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.SshRecentConnectionsManager
import com.jetbrains.gateway.ssh.homeDir
import com.jetbrains.gateway.ssh.panels.RecentProjectModel
import com.jetbrains.gateway.ssh.util.getDefaultClientLogPath
import com.jetbrains.gateway.ssh.util.getLogsDirPath
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths

class GatewayCollectLogsAction : AnAction(), DumbAware {
  /**
   * Prefix of each per-project remote target folder, followed by product code, build number and
   * project name.
   */
  private val REMOTE_LOGS_FOLDER = "logs_from_remote"
  private val LOCAL_CLIENT_LOGS_FOLDER = "logs_from_client"

  override fun actionPerformed(event: AnActionEvent) {
    val recentModelsList = SshRecentConnectionsManager.getInstance().recentConnections

    // The task has no project, so it runs in the background with only its progress indicator as
    // context.
    val downloadLogsTask = object : Task.Backgroundable(null, GatewayBundle.message("ssh.DownloadLogsAction.progressMessage.title")) {
      override fun run(indicator: ProgressIndicator) {
        // The client paths are gathered over all connections and copied once after the loop; the
        // remote paths are this connection's only.
        val clientPaths: MutableMap<String, String> = LinkedHashMap()
        // The parent directory of this log file is the destination root for every copied folder.
        val logFilePath = LoggerFactory.getLogFilePath()

        for (recentModel in recentModelsList) {
          // A fresh map per connection, so each SFTP session downloads only the paths that belong
          // to its own host.
          val remoteIdesPaths: MutableMap<String, String> = LinkedHashMap()
          val projects = recentModel.projects
          if (projects.isEmpty()) continue
          // The first project's SSH config stands for the whole connection.
          val sshConfig = projects[0].sshConfig
          val creds = sshConfig.copyToCredentials()
          val userHome: String
          try {
            // If the home directory can't be read, the connection is skipped entirely, so neither
            // its remote nor its client paths are collected.
            userHome = creds.homeDir
          } catch (ex: SshException) {
            continue
          }

          getPathsForProjects(projects, userHome, remoteIdesPaths, logFilePath, clientPaths)
          downloadLogsFromRemote(indicator, creds, remoteIdesPaths)

        }
        // Runs once after the loop, so a client folder shared by several connections is copied
        // only once.
        downloadLogsFromClients(indicator, clientPaths)

        indicator.setText(GatewayBundle.message("ssh.DownloadLogsAction.progressMessage.packing"))
        // Packing happens only after both downloads have finished, and the resulting zip is then
        // shown in the file manager.
        val zipPath = CollectZippedLogsAction.packLogs(null) {}
        RevealFileAction.openFile(zipPath)
      }

    }
    downloadLogsTask.queue()
  }

  private fun downloadLogsFromClients(indicator: ProgressIndicator, clientPaths: Map<String, String>) {
    indicator.setText(GatewayBundle.message("ssh.GatewayCollectLogsAction.progressMessage.downloading.from.client"))
    for (clientPath in clientPaths) {
      val clientLogs = File(clientPath.key)
      val destinationFolder = File(clientPath.value)
      // A missing local client folder is skipped silently, and a failed copy is logged without
      // stopping the other folders.
      if (!clientLogs.exists()) continue
      try {
        FileUtil.copyDir(clientLogs, destinationFolder)
      } catch (e: IOException) {
        LOG.warn("Failed to copy client logs dir to gateway logs dir", e)
      }
    }
  }

  private fun downloadLogsFromRemote(indicator: ProgressIndicator, creds: RemoteCredentials, remoteIdesPaths: Map<String, String>) {
    indicator.setText(GatewayBundle.message("ssh.GatewayCollectLogsAction.progressMessage.downloading.from.remote"))
    // A missing logs folder skips only its project; any other failure ends the downloads for this
    // connection only, and it is logged and the loop moves on to the next connection.
    try {
      val connectionBuilder = creds.connectionBuilder(null, indicator)
      // use closes the channel even when a download throws.
      connectionBuilder.openSftpChannel().use { sftpChannel ->
        for (entry in remoteIdesPaths.entries) {
          try {
            sftpChannel.downloadFileOrDir(entry.key, entry.value)
          }
          catch (ignored: SftpChannelNoSuchFileException) {
            LOG.warn("No logs folder found on backend: ${entry.key}")
          }
        }
      }

    } catch (e: SshException) {
      LOG.warn("Failed to open SftpChannel: ", e)
    } catch (e : Throwable) {
      LOG.warn("Failed to download file from remote via sftp: " , e)
    }
  }

  /**
   * Example: product code AB, build 231.1 and project path /srv/app map the remote logs dir to
   * <log parent>/logs_from_remote_AB231.1_app, and map the client log path for 231.1 to <log
   * parent>/logs_from_client_AB231.1.
   */
  private fun getPathsForProjects(projects: List<RecentProjectModel>, userHome: String, remoteIdesPaths: MutableMap<String, String>, logFilePath: Path, clientPaths: MutableMap<String, String>) {
    for (project in projects) {
      val ideVersion = project.getIdeVersion()
      val productCode = ideVersion.product.productCode
      val buildNumber = ideVersion.buildNumber
      val remoteProjectPath = project.projectPath
      val logsDirPath = getLogsDirPath(userHome, remoteProjectPath, productCode)

      // Projects with the same product and path resolve to the same logs dir, so only the first
      // one is mapped.
      if (remoteIdesPaths.containsKey(logsDirPath)) continue

      // A root path has no file name, so the name is empty and the folder name ends in "_".
      val projectName = Paths.get(remoteProjectPath).fileName ?: ""
      val parent = logFilePath.parent
      // Without a parent directory there is no destination root, so the project gets no mapping at
      // all.
      if (parent == null) continue
      LOG.info("Project name defined: $projectName, parent directory: $parent")
      val targetDir = parent.resolve(REMOTE_LOGS_FOLDER  + "_" + productCode + buildNumber   + "_" + projectName)

      val targetDirPath = targetDir.toAbsolutePath().toString()
      val clientLogPath = getDefaultClientLogPath(buildNumber)
      remoteIdesPaths[logsDirPath] = targetDirPath

      val targetDirClient = parent.resolve(LOCAL_CLIENT_LOGS_FOLDER  + "_" + productCode + buildNumber)
      val targetDirClientPath = targetDirClient.toAbsolutePath().toString()
      // The key depends only on the build number, so a later project with the same build replaces
      // the earlier destination.
      clientPaths[clientLogPath] = targetDirClientPath
    }
  }

  companion object {
    private val LOG = logger<GatewayCollectLogsAction>()
  }
}
