/*
 * Connects a local thin client to a remote IDE backend over SSH. It resolves the project path on
 * the host, checks the host OS and looks for a backend that already has the project open. If one
 * exists, the user may reuse it, replace it or cancel; otherwise the backend archive is deployed,
 * the project is opened and the thin client is downloaded alongside. The client then connects
 * through an SSH tunnel using the project's join link. When enabled, a background watcher
 * reconnects the client if the backend's process id changes. Long work runs in background or
 * modal-progress contexts, and dialogs switch to the UI context.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.rd.util.ProgressCoroutineScope
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.openapi.rd.util.withLongBackgroundContext
import com.intellij.openapi.rd.util.withModalProgressContext
import com.intellij.openapi.rd.util.withUiContext
import com.intellij.openapi.util.registry.Registry
import com.intellij.remote.RemoteCredentials
import com.intellij.remoteDev.hostStatus.UnattendedHostPerProjectStatus
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.process.SshExecProcess
import com.intellij.util.getFragmentParameters
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.util.getDefaultRemoteIdeDir
import com.jetbrains.gateway.ssh.util.getPathToLauncher
import com.jetbrains.gateway.statistics.GatewayUsagesCollector
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import java.io.File
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

object SshDeployFlowUtil {

  /**
   * Target for joining an IDE already running on the host, with the IDE identified only by its
   * remote path string.
   */
  data class SshConnectInfo(
    val sshConfig: SshConfig,
    val idePath: String,
    val projectPath: String
  )

  /**
   * Returned with the client handle so callers know which host config, IDE and resolved project
   * path the session uses.
   */
  data class ConnectionInfo(
    val sshConfig: SshConfig,
    val ide: InstalledIde,
    val projectPath: String
  )

  internal val logger: Logger = Logger.getInstance(SshDeployFlowUtil::class.java)

  /**
   * Registry flag checked in connectToUnattendedHost; when on, a watcher is launched that follows
   * backend restarts.
   */
  private const val backendRestartMonitoringKey = "remoteDev.ssh.backendRestartMonitoring"

  /*
      Deploy cycle. Deploy remote backend, download thin client and connect.
      Returns handle of launched thin client with the connection info.
    */
  suspend fun fullDeployCycle(lifetime: Lifetime,
                              context: SshMultistagePanelContext,
                              timeout: Duration = Duration.ofMinutes(1)): Pair<ThinClientHandle, ConnectionInfo>? {
    logger.info("Deploy cycle started. Context=$context")
    return withLongBackgroundContext {
      val remoteCommandsExecutor = SshCommandsExecutor(context.rawCredentials)

      val userHome = remoteCommandsExecutor.homeDir
      // The leading ~ is expanded first so that realpath and the later exact string comparisons
      // work on a full path.
      val remoteProjectPath = getRemoteProjectPath(userHome, context)
      // Symlinks are resolved so the path can match the paths reported by running backends; if
      // resolving fails, the unresolved path is kept.
      val realProjectPath = getRealProjectPath(remoteCommandsExecutor, remoteProjectPath)

      checkRemoteOS(remoteCommandsExecutor)
      val openedProjectsStatus = logEnvironmentAndGetOpenedProjects(remoteCommandsExecutor)

      // A backend qualifies only if it reports a project whose path equals the resolved path
      // exactly; a null project list counts as no match.
      val suitableProjects = openedProjectsStatus.filter{ status -> status.projects?.any{ project -> project.projectPath == realProjectPath } == true }

      if (suitableProjects.isNotEmpty()) {
        logger.info("Suitable projects: $suitableProjects")
        // Only the first matching backend is offered. A null handle means the user chose to stop
        // it, so control falls through to a fresh deploy; cancelling throws
        // ProcessCanceledException out of the whole cycle.
        val handle = checkProjectAlreadyOpened(lifetime, remoteCommandsExecutor, suitableProjects.first(), realProjectPath,
                                               context.getIntent(),
                                               context.ide?.product?.productCode ?: "UNKNOWN")
        if (handle != null) {
          return@withLongBackgroundContext handle to
            ConnectionInfo(context.configForDeployedHost, getInstalledIDEFrom(suitableProjects.first()), realProjectPath)
        }
      }

      // The build number is needed for the thin client download, and its absence aborts before
      // anything is deployed.
      val buildNumberToDeploy = context.getBuildNumber()
       ?: throw IllegalStateException("buildNumberToDeploy is null")
      val (deferredHost, deferredLocalClient) = asyncDeployHostAndDownloadClient(context, remoteCommandsExecutor, remoteProjectPath, buildNumberToDeploy, timeout)

      // coroutineScope inside asyncDeployHostAndDownloadClient has already waited for both jobs,
      // so these awaits return without further waiting.
      val hostStatus = deferredHost.await()
      val downloadedClient = deferredLocalClient.await()

      // The resolved project path is passed on here, the same path that is later used to pick the
      // join link.
      return@withLongBackgroundContext connectToUnattendedHost(lifetime, hostStatus, remoteCommandsExecutor, realProjectPath, downloadedClient) to
        ConnectionInfo(context.configForDeployedHost, getInstalledIDEFrom(hostStatus), realProjectPath)
    }
  }

  /** The context's project path, with a leading "~" replaced by [userHome]. */
  private fun getRemoteProjectPath(userHome: String, context: SshMultistagePanelContext): String {
    // With userHome "/home/u", "~" gives "/home/u" and "~/p" gives "/home/u/p"; "~bob/p" and
    // absolute paths are returned unchanged. A null path throws IllegalStateException.
    val path = checkNotNull(context.remoteProjectPath) { "Remote project path is not set" }
    return if (path == "~" || path.startsWith("~/")) userHome + path.substring(1) else path
  }

  /*
    Returns real path of the project, or the initial projectPath if it can't be resolved
   */
  internal fun getRealProjectPath(remoteCommandsExecutor: SshCommandsExecutor, projectPath: String): String {
    // Only RemoteCommandException falls back to the original path; any other exception propagates
    // to the caller.
    return try {
      remoteCommandsExecutor.realpath(projectPath)
    }
    catch (ex: RemoteCommandException) {
      logger.warn("Failed to get realpath for '$projectPath'. Continue deploy with initial value.")
      projectPath
    }
  }

  /**
   * Throws IllegalStateException unless the backend runs in unattended mode and reports at least
   * one project; a null list and an empty list both fail.
   */
  internal fun checkIfIdeRunningProperly(hostStatus: UnattendedHostStatus) {
    if (!hostStatus.unattendedMode) {
      error("Remote IDE Backend running in not unattended mode")
    }

    if (hostStatus.projects.isNullOrEmpty()) {
      error("Remote IDE Backend has no projects opened")
    }
  }

  /**
   * Create tar gz downloader depends on context.
   */
  fun createTarGzDownloader(context: SshMultistagePanelContext): RemoteHostBackendDownloader {
    // The when has no else branch, so any new download method must be handled here.
    return when (context.downloadMethod) {
      SshDownloadMethod.CustomizedLink -> {
        val downloadLink = checkNotNull(context.customDownloadLink) { "Custom download link is null" }
        // Null, empty and malformed links all fail before any remote work; the URL parse below
        // throws on an invalid link, and its result is discarded.
        require(downloadLink.isNotEmpty()) { "download link is empty" }
        // link - check
        URL(downloadLink).toURI()
        LinkRemoteHostDownloader(downloadLink)
      }
      SshDownloadMethod.SftpUpload -> {
        // A null local archive path throws IllegalStateException.
        val pathToTarGzToUpload = checkNotNull(context.pathToLocalTarGzToUpload) { "local tar gz path is null" }
        SftpRemoteHostDownloader(File(pathToTarGzToUpload))
      }
    }
  }

  /**
   * Same filter as in fullDeployCycle, but the caller must pass a path already in the form the
   * backend reports, since matching is by exact string equality.
   */
  internal suspend fun getSuitableProjects(remoteCommandsExecutor: SshCommandsExecutor, remoteProjectPath: String): List<UnattendedHostStatus> {
    val openedProjects = checkRemoteOsAndGetOpenedProjects(remoteCommandsExecutor)
    return openedProjects.filter { it.projects?.any { project -> project.projectPath == remoteProjectPath } == true }
  }

  /**
   * Asks the user what to do with a backend that already has the project open. Returns null only
   * when the old backend was stopped, returns a handle when it is reused, and throws
   * ProcessCanceledException otherwise.
   */
  internal suspend fun checkProjectAlreadyOpened(lifetime: Lifetime,
                                                 remoteCommandsExecutor: SshCommandsExecutor,
                                                 oldHostStatus: UnattendedHostStatus,
                                                 remoteProjectPath: String,
                                                 productToDeploy: String,
                                                 productCode: String): ThinClientHandle? {
    logger.info("Ide is already opened for this project. showing dialog")
    // The dialog runs in the UI context; 0 means replace, 1 means reuse, 2 means cancel, and any
    // other value is treated as cancel too.
    val dialogResult: Int = withUiContext {
      checkProjectAlreadyOpenedDialogResult(oldHostStatus, productToDeploy)
    }
    logger.info("User decided: $dialogResult")
    when (dialogResult) {
      0 -> { // use new backend
        GatewayUsagesCollector.onUseNewBackendClick(productCode)
        logger.info("Killing old ide backend. Will use new one")
        // The old backend is stopped under modal progress before null is returned, so the caller's
        // fresh deploy starts only after the stop has finished.
        withModalProgressContext(GatewayBundle.message("stopping.previous.backend")) {
          stopPreviousBackend(remoteCommandsExecutor, oldHostStatus, remoteProjectPath)
        }
        return null
      }
      1 -> { // use old backend
        GatewayUsagesCollector.onUseOldBackendClick(productCode)
        logger.info("Using old IDE Backend")
        return connectToExistingBackend(lifetime, remoteCommandsExecutor, oldHostStatus, remoteProjectPath)
      }
      2 -> { // cancel deployment
        logger.info("Cancelling the deployment")
        throw ProcessCanceledException()
      }
      else -> {
        throw ProcessCanceledException()
      }
    }
  }

  private suspend fun checkRemoteOsAndGetOpenedProjects(remoteCommandsExecutor: SshCommandsExecutor): List<UnattendedHostStatus> {
    // The OS check runs before the listing, so an unsupported host fails without querying for
    // opened projects.
    checkRemoteOS(remoteCommandsExecutor)
    return withModalProgressContext(GatewayBundle.message("ssh.deploy.checkingRemoteHost")) {
      logEnvironmentAndGetOpenedProjects(remoteCommandsExecutor)
    }
  }

  // Returns deferred with host status and future with downloaded client
  internal suspend fun asyncDeployHostAndDownloadClient(context: SshMultistagePanelContext,
                                                        remoteCommandsExecutor: SshCommandsExecutor,
                                                        remoteProjectPath: String,
                                                        buildNumberToDeploy: String, timeout: Duration): Pair<Deferred<UnattendedHostStatus>, CompletableFuture<Pair<Path, Path>>> {
    // coroutineScope returns only after both child coroutines finish. The deploy and the client
    // download overlap with each other, but both are complete when the pair is returned, and a
    // failure in either cancels the other and is thrown from here.
    return coroutineScope {
      val homeDir = remoteCommandsExecutor.homeDir
      // The install path depends on the downloader's hash, so one downloader is built to compute
      // the path and a second one for the actual deploy.
      val remoteIdePath = getRemoteIdePath(context, homeDir,
                                           createTarGzDownloader(context))

      logger.info("Deploy Host async start")
      // Repeats the OS check already done in fullDeployCycle, and this call shows its own modal
      // progress.
      checkRemoteOS(remoteCommandsExecutor)
      val deferredHost = async {
        deployHost(remoteCommandsExecutor, remoteProjectPath, remoteIdePath, createTarGzDownloader(context), timeout, context.useCustomInstallPath)
      }
      logger.info("Deploy Host async end")
      // A CompletableFuture filled from the launched job; if the download throws, the future stays
      // incomplete and the exception cancels the scope instead.
      val deferredClient = CompletableFuture<Pair<Path, Path>>()
      logger.info("Download Client async start")
      launch {
        // The download may return null, in which case the future completes with null.
        deferredClient.complete(downloadThinClient(buildNumberToDeploy))
      }
      logger.info("Download Client async end")

      deferredHost to deferredClient
    }
  }

  internal suspend fun connectToExistingBackend(
    lifetime: Lifetime,
    remoteCommandsExecutor: SshCommandsExecutor,
    oldHostStatus: UnattendedHostStatus,
    remoteProjectPath: String
  ): ThinClientHandle {
    // The status is re-read from the host instead of reusing oldHostStatus, so the join link used
    // for connecting reflects the backend's current state.
    val statusWithUpdatedJoinToken = remoteCommandsExecutor.getHostIdeStatus(oldHostStatus.idePath, remoteProjectPath)
    return connectToUnattendedHost(lifetime, statusWithUpdatedJoinToken, remoteCommandsExecutor, remoteProjectPath)
  }

  suspend fun checkRemoteOS(remoteCommandsExecutor: SshCommandsExecutor): Boolean {
    // An unsupported host raises IllegalStateException inside the modal progress.
    return withModalProgressContext(GatewayBundle.message("ssh.deploy.checkingRemoteHost")) {
      if (!remoteCommandsExecutor.isSupportedHost()) {
        throw IllegalStateException("Remote server is not supported")
      }
      remoteCommandsExecutor.isSupportedHost()
    }
  }

  /**
   * Downloads the client for the build reported by a running backend; used when nothing was
   * downloaded during deploy.
   */
  internal suspend fun downloadThinClient(hostStatus: UnattendedHostStatus): Pair<Path, Path>? {
    return withModalProgressContext(GatewayBundle.message("ssh.deploy.downloadingThinClient")) {
      downloadThinClientBlock(hostStatus)
    }
  }

  internal suspend fun downloadThinClient(buildNumber: String?): Pair<Path, Path>? {
    return withModalProgressContext(GatewayBundle.message("ssh.deploy.downloadingThinClient")) {
      // A null build number throws IllegalStateException here.
      downloadThinClientByBuildNumber(checkNotNull(buildNumber))
    }
  }

  internal fun checkIdeProperlyInstalled(executor: SshCommandsExecutor, remoteIdePath: String): Boolean {
    // Default installs are detected by a plain substring match, so any path containing that
    // segment is checked for the marker; all other paths are checked for product-info.json
    // instead.
    return if (remoteIdePath.contains(".cache/JetBrains/RemoteDev/dist")) {
      // means that ide on default path
      // use expandSucceeded marker
      logger.info("IDE at default install path '$remoteIdePath', check expansion marker")
      executor.isPathPresentOnRemote("${remoteIdePath}/.expandSucceeded", FileSystemItem.File)
    } else {
      logger.info("IDE at non-default path '$remoteIdePath', check product-info.json")
      executor.isPathPresentOnRemote("${remoteIdePath}/product-info.json", FileSystemItem.File)
    }
  }

  suspend fun runInstalledIde(lifetime: Lifetime,
                              connectInfo: ConnectionInfo,
                              timeout: Duration = Duration.ofMinutes(1)): Pair<ThinClientHandle, ConnectionInfo>? {
    return withLongBackgroundContext {
      // Delegates to an overload with a different parameter order and keeps only the client
      // handle, pairing it with the caller's unchanged connectInfo.
      val client = runInstalledIde(connectInfo, lifetime, timeout).first
      return@withLongBackgroundContext client to connectInfo
    }
  }

  suspend fun connectToRunningIde(lifetime: Lifetime,
                                  connectInfo: SshConnectInfo): Pair<ThinClientHandle, ConnectionInfo>? {
    return withLongBackgroundContext {
      return@withLongBackgroundContext connectToRunningIdeWithoutDeploy(connectInfo, lifetime)
    }
  }

  /**
   * Connects the thin client to the backend described by hostStatus for the given project path;
   * guestDownloadData is a client already downloaded, or null to download one here.
   */
  internal suspend fun connectToUnattendedHost(lifetime: Lifetime,
                                               hostStatus: UnattendedHostStatus,
                                               remoteCommandsExecutor: SshCommandsExecutor,
                                               remoteProjectPath: String,
                                               guestDownloadData: Pair<Path, Path>? = null): ThinClientHandle {
    // The !! requires the status to carry a project list; a null list throws NullPointerException.
    val availableLinks = hostStatus.projects!!
    val suitableProjects = getSuitableLink(availableLinks, remoteProjectPath)
    // No match throws. Several matches ask the user in the UI context, and a null choice yields an
    // already terminated handle instead of an error. A single match is used directly.
    val suitableProject = (if (suitableProjects.isEmpty()) {
      throw IllegalStateException("No suitable projects found on remote.")
    } else if (suitableProjects.size > 1) {
      withUiContext {
        chooseDesiredProject(suitableProjects)
      }
    } else {
      suitableProjects.first()
    }) ?: return ThinClientHandle.terminated
    val project = URI.create(suitableProject.joinLink)
    // A client downloaded during deploy is reused; otherwise one is fetched here for the host's
    // build, and a null result aborts.
    val guestData = guestDownloadData ?: downloadThinClient(hostStatus)
    if (guestData == null) {
      throw IllegalStateException("Failed to download JetBrains Client")
    }
    val credentials = remoteCommandsExecutor.rawCredentials
    // The join link is handed to a connector that tunnels over the same SSH credentials used for
    // remote commands.
    val connector = ClientOverSshTunnelConnector(lifetime, credentials, project)
    val handle = connector.connect()
    if (Registry.`is`(backendRestartMonitoringKey)) {
      lifetime.launchLongBackground {
        startBackendRestartMonitoring(hostStatus.appPid, lifetime, remoteCommandsExecutor, hostStatus.idePath, remoteProjectPath, handle)
      }
    }
    return handle
  }

  internal const val monitoringDefaultRemainingTries = 13
  /**
   * Polling interval for the restart watcher: 5_000 ms between status reads.
   */
  internal const val monitoringDefaultTryDelayMs = 5_000L
  private fun startBackendRestartMonitoring(
    lifetime: Lifetime,
    startingBackendPid: Long,
    remoteIdePath: String,
    remoteProjectPath: String,
    thinClientHandle: ThinClientHandle,
    remoteCommandsExecutor: SshCommandsExecutor,
  ) {
    lifetime.launchLongBackground {
      // Polls for a status with exactly one matching project and a join link. When that status
      // reports a pid different from the known one, the client is restarted on the new join link
      // and the watcher ends. Failed or unsuitable polls are skipped until the next delay.
      var processId: Long? = startingBackendPid
      var remainingTries = monitoringDefaultRemainingTries
      while (remainingTries > 0 && lifetime.isAlive) {
        val restartedRemoteStatus = getStatusWithSuitableRemoteProject(remoteCommandsExecutor, remoteIdePath, remoteProjectPath, trace = false)
        if (restartedRemoteStatus != null) {
          if (processId == null || processId != restartedRemoteStatus.appPid) {
            if (processId != null) {
              // A backend with another process id appeared, reconnect the client to it.
              thinClientHandle.restart(restartedRemoteStatus.joinLink)
              return@launchLongBackground
            }
            else {
              processId = restartedRemoteStatus.appPid
              remainingTries--
            }
          }
        }
        // Wait for the backend to be restarted and retry.
        delay(monitoringDefaultTryDelayMs)
      }
    }
  }

  private fun getSuitableLink(perProject: List<UnattendedHostPerProjectStatus>,
                              remoteProjectPath: String): List<UnattendedHostPerProjectStatus> {
    // Keeps entries whose join link fragment carries a jt parameter and whose path equals the
    // requested one exactly. For example, a link ending in #jt=x for the same path is kept, and
    // one without a fragment is dropped. URI.create throws IllegalArgumentException on a malformed
    // link.
    return perProject
      .filter { status -> URI.create(status.joinLink).getFragmentParameters()["jt"] != null }
      .filter { status -> status.projectPath == remoteProjectPath }
  }

  fun getRemoteIdePath(context: SshMultistagePanelContext, userHome: String,
                       remoteHostDownloader: RemoteHostBackendDownloader): String {
    // An installed IDE's own path is used as is. Otherwise the path is baseDir/downloadHash, where
    // baseDir is the custom location unless that is null or empty. For example, location
    // "/opt/ides" with hash "abc" gives "/opt/ides/abc", while location "" falls back to the
    // default directory under userHome.
    val pathToIde = (context.ide as? InstalledIde)?.pathToIde
    if (pathToIde != null) return pathToIde
    val downloadHash = remoteHostDownloader.downloadHash
    val customInstallPath = context.downloadLocation
    val baseDir = if (customInstallPath == null) {
      getDefaultRemoteIdeDir(userHome)
    } else {
      customInstallPath.ifEmpty { getDefaultRemoteIdeDir(userHome) }
    }
    return "$baseDir/$downloadHash"
  }

  internal suspend fun deployHost(remoteCommandsExecutor: SshCommandsExecutor,
                                  remoteProjectPath: String,
                                  remoteIdePath: String,
                                  remoteHostDownloader: RemoteHostBackendDownloader,
                                  timeout: Duration, hasCustomInstallPath: Boolean): UnattendedHostStatus {
    // Installation completes before openProject starts the IDE, and a null status from openProject
    // becomes IllegalStateException.
    withModalProgressContext(GatewayBundle.message("ssh.deploy.connectingToHost"), isIndeterminate = false) {
      deployHostBlock(remoteCommandsExecutor, remoteIdePath, remoteHostDownloader, hasCustomInstallPath)
    }
    return openProject(remoteCommandsExecutor, remoteProjectPath, remoteIdePath, timeout) ?: error("Failed to get Backend IDE status")
  }

  internal fun getProductId(remoteCommandsExecutor: SshCommandsExecutor, remoteIdePath: String): String {
    // Any throwable, cancellation included, is swallowed and reported as "UNKNOWN", the same
    // fallback fullDeployCycle uses for a missing product code.
    return try {
      remoteCommandsExecutor.getProductCode(remoteIdePath)
    }
    catch (th: Throwable) {
      logger.warn("An error occurred while getting productId: $th")
      "UNKNOWN"
    }
  }

  // Escapes a value for use inside single quotes in a shell command
  private fun escapeSingleQuotes(value: String): String = value.replace("'", "'\\''")

  internal fun createLinkToCustomInstallPath(remoteCommandsExecutor: SshCommandsExecutor, installedIdePath: String, installedIdeDirName: String) {
    // Dir name "idea-1" yields the link "<default dir>/idea-1_link", which points at the custom
    // install path. mkdir -p creates the default dir first, and each path is single-quoted with
    // embedded quotes escaped, so it's becomes 'it'\''s'. A nonzero exit is only logged, never
    // thrown.
    val linkName = "${installedIdeDirName}_link"
    val defaultInstallPath = getDefaultRemoteIdeDir(remoteCommandsExecutor.homeDir)
    val linkPath = "$defaultInstallPath/$linkName"
    val result = remoteCommandsExecutor.rawCredentials.execCmd(
      "mkdir -p '${escapeSingleQuotes(defaultInstallPath)}' && ln -s '${escapeSingleQuotes(installedIdePath)}' '${escapeSingleQuotes(linkPath)}'")
    if (result.exitCode != 0) {
      logger.warn("Failed to create link '$linkPath' in '$defaultInstallPath' for custom install path '$installedIdePath'")
    }
    else {
      logger.info("Created link in '$linkPath' for custom install path '$installedIdePath'")
    }
  }

  internal suspend fun openProject(remoteCommandsExecutor: SshCommandsExecutor, remoteProjectPath: String, remoteIdePath: String,
                                   timeout: Duration): UnattendedHostStatus? {
    logger.info("Open project: idePath=$remoteIdePath, projectPath=$remoteProjectPath")
    // awaitStatus waits within the given timeout inside modal progress, and a null result is
    // passed on to the caller unchanged.
    val hostStatus = withModalProgressContext(GatewayBundle.message("ssh.deploy.connectingToHost"), isIndeterminate = false) {
      OpenProjectStatus(remoteCommandsExecutor, remoteIdePath, remoteProjectPath, timeout).awaitStatus()
    }

    logger.info("hostStatus: $hostStatus")
    return hostStatus
  }


  internal fun startHostIdeInBackgroundAndDetach(
    remoteCredentials: RemoteCredentials,
    pathToIde: String,
    pathToProject: String
  ): SshExecProcess {

    // nohup and the trailing & detach the launcher so it keeps running after the SSH command
    // returns. Both paths are single-quoted with escaping, so spaces or quotes in them cannot
    // split the command. The process is returned so its streams can be read if the backend dies.
    val remoteDevelopmentLauncherPath = getPathToLauncher(pathToIde)
    val starterCommand = "nohup '${escapeSingleQuotes(remoteDevelopmentLauncherPath)}' run '${escapeSingleQuotes(pathToProject)}' &"
    logger.info("Going to start project with command: $starterCommand")
    val process = remoteCredentials.execCmdGetSshProcess(starterCommand)
    logger.info("Project started")
    return process
  }

  /**
   * Throws RemoteCommandException, carrying the launcher's output, when no backend process for the
   * project is alive on the host.
   */
  internal fun checkBackendProcessAlive(remoteCommandsExecutor: SshCommandsExecutor, remoteProjectPath: String, process: SshExecProcess) {
    if (!remoteCommandsExecutor.isBackendHostProcessAlive(remoteProjectPath)) {
      // Post mortem info reading from streams
      val stderr = if (process.isAlive) "" else process.errorStream.readAllAvailableBuffer()
      val stdout = process.inputStream.readAllAvailableBuffer()
      logger.warn("Backend died. stdout:\"$stdout\"")
      logger.warn("Backend died. stderr:\"$stderr\"")
      throw RemoteCommandException("Backend IDE was not started successfully",
                                   command = """remote-dev-server.sh run "$remoteProjectPath"""",
                                   RemoteCredentialsExecResult(if (process.isAlive) null else process.exitValue(), stdout, stderr))
    }
  }

  internal fun errorOnTimeout(startTime: Long, timeout: Duration, errorMessage: String) {
    // startTime must come from System.nanoTime. For example, a one-minute timeout is
    // 60_000_000_000 ns, and once more than that has elapsed, IllegalStateException carrying
    // errorMessage is thrown.
    val elapsed = System.nanoTime() - startTime
    if (elapsed > timeout.toNanos()) {
      error(errorMessage)
    }
  }

  /**
   * @throws [ProcessCanceledException]
   */
  internal suspend fun checkCancellation(indicator: ProgressIndicator, progressCoroutineScope: ProgressCoroutineScope) {
    // Three checks run in order: the indicator's cancel flag, a yield that lets coroutine
    // cancellation take effect, and the scope's own active state, which is turned into
    // ProcessCanceledException.
    indicator.checkCanceled()
    yield()
    if (!progressCoroutineScope.isActive) {
      throw ProcessCanceledException()
    }
  }


  /**
   * Returns the host's status only when it is usable for joining the project, and null for any
   * ordinary failure.
   */
  internal fun getStatusWithSuitableRemoteProject(
    sshCommandsExecutor: SshCommandsExecutor,
    remoteIdePath: String,
    remoteProjectPath: String,
    trace: Boolean = true
  ): UnattendedHostStatus? {
    logger.info("Get host status for idePath=$remoteIdePath, project='$remoteProjectPath'")
    val hostStatus = try {
      sshCommandsExecutor.getHostIdeStatus(remoteIdePath, remoteProjectPath, trace)
    } catch (e: Throwable) {
      // Control-flow and cancellation exceptions must propagate so that cancelling is never turned
      // into a null result; any other failure is logged and treated as no status.
      if (e is ControlFlowException) throw e
      if (e is CancellationException) throw e
      logger.warn(e)
      return null
    }
    logger.info("Host status: $hostStatus")
    // Null is also returned unless exactly one project has the requested path and that project has
    // a non-empty join link; zero matches and duplicate matches both yield null.
    if (hostStatus.projects
        ?.filter { it.projectPath == remoteProjectPath }
        ?.singleOrNull()
        ?.takeIf { it.joinLink.isNotEmpty() } == null) {
      return null
    }
    return hostStatus
  }
}
