package com.jetbrains.gateway.ssh

import com.google.gson.JsonParser
import com.intellij.openapi.rd.util.ProgressCoroutineScope
import com.intellij.remote.RemoteCredentials
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.ssh.util.getDefaultRemoteIdeDir
import com.jetbrains.gateway.ssh.util.getPathToLauncher

/**
 * Remote commands of the SSH flow, each a plain shell command on the host of [rawCredentials].
 */
class SshCommandsExecutor(val rawCredentials: RemoteCredentials) {
  companion object {
    private const val LAUNCHER = "/bin/remote-dev-server.sh"
    private val backendCommandLine = Regex("(\\S+)/bin/remote-dev-server\\.sh run (.+)$")

    fun create(credentials: RemoteCredentials): SshCommandsExecutor = SshCommandsExecutor(credentials)
  }

  val homeDir: String get() = rawCredentials.homeDir

  fun realpath(path: String): String = rawCredentials.execCmdAssertSucceed("realpath ${quoteRemoteArgument(path)}").trim()

  fun isPathPresentOnRemote(path: String, item: FileSystemItem = FileSystemItem.Any): Boolean {
    val test = when (item) {
      FileSystemItem.File -> "-f"
      FileSystemItem.Directory -> "-d"
      FileSystemItem.Any -> "-e"
    }
    return rawCredentials.execCmd("test $test ${quoteRemoteArgument(path)}").exitCode == 0
  }

  fun createPathOnRemote(path: String, item: FileSystemItem = FileSystemItem.Directory) {
    val quoted = quoteRemoteArgument(path)
    val command = if (item == FileSystemItem.File) "mkdir -p ${quoteRemoteArgument(path.substringBeforeLast('/').ifEmpty { "/" })} && touch $quoted"
                  else "mkdir -p $quoted"
    rawCredentials.execCmdAssertSucceed(command)
  }

  fun removePathOnRemote(path: String) {
    rawCredentials.execCmdAssertSucceed("rm -rf ${quoteRemoteArgument(path)}")
  }

  /** Free bytes on the file system that holds [path]. */
  fun getAvailableSpace(path: String): Long {
    val output = rawCredentials.execCmdAssertSucceed("df -Pk ${quoteRemoteArgument(path)}")
    val columns = output.trim().lines().last().trim().split(Regex("\\s+"))
    return columns[3].toLong() * 1024
  }

  /** The product code written in the IDE folder's product-info.json. */
  fun getProductCode(idePath: String): String {
    val json = rawCredentials.execCmdAssertSucceed("cat ${quoteRemoteArgument("$idePath/product-info.json")}")
    return JsonParser.parseString(json).asJsonObject.get("productCode").asString
  }

  /** Unpacks a tar.gz whose entries sit under one top folder into [destination]. */
  fun expandArchive(archivePath: String, destination: String, timeoutMs: Long) {
    rawCredentials.execCmdAssertSucceed(
      "tar -xzf ${quoteRemoteArgument(archivePath)} -C ${quoteRemoteArgument(destination)} --strip-components=1", timeoutMs)
  }

  fun getEnv(): String = rawCredentials.execCmdAssertSucceed("env", verbose = false)

  /**
   * Lists what lies below [path] down to [maxDepth] levels, each entry relative to [path] with a
   * leading "/", folders with a trailing "/" ("/src/", "/src/Main.kt"). Entries matching
   * [excludePattern] are left out.
   */
  fun listFilesAndDirsOnRemote(path: String, excludePattern: String?, maxDepth: Int, item: FileSystemItem): List<String> {
    val type = when (item) {
      FileSystemItem.File -> "-type f "
      FileSystemItem.Directory -> "-type d "
      FileSystemItem.Any -> ""
    }
    val base = path.trimEnd('/')
    // An unreadable folder makes find fail but still print the rest, so the output is taken as is.
    val output = rawCredentials.execCmd("find ${quoteRemoteArgument(path)} -mindepth 1 -maxdepth $maxDepth $type-printf '%y%p\\n'").stdout
    val exclude = excludePattern?.let { Regex(it) }
    return output.lines().filter { it.length > 1 }.map { line ->
      val relative = line.substring(1).removePrefix(base)
      if (line[0] == 'd') "$relative/" else relative
    }.filter { exclude == null || !exclude.containsMatchIn(it) }
  }

  /** The backend status that the launcher of [idePath] prints for [projectPath]. */
  fun getHostIdeStatus(idePath: String, projectPath: String, trace: Boolean = true): UnattendedHostStatus {
    val output = rawCredentials.execCmdAssertSucceed(
      "${quoteRemoteArgument(getPathToLauncher(idePath))} status ${quoteRemoteArgument(projectPath)}", verbose = trace)
    return UnattendedHostStatus.fromJson(output.substring(output.indexOf('{')))
  }

  /** Stops the backend of [idePath] that serves [projectPath], and waits until it is gone. */
  fun killHostIde(idePath: String, projectPath: String) {
    val pid = getHostIdeStatus(idePath, projectPath).appPid
    if (pid <= 0) return
    rawCredentials.execCmd("kill $pid")
    repeat(50) {
      if (!isBackendHostProcessAlive(projectPath)) return
      Thread.sleep(200)
    }
  }

  /** The pid of the running backend of [idePath] for [projectPath]; throws when none runs. */
  fun getBackendPid(idePath: String, projectPath: String): Long =
    getHostIdeStatus(idePath, projectPath, false).appPid.takeIf { it > 0 } ?: error("No backend runs for $projectPath")

  /** Command lines of the host's processes. */
  private fun processCommandLines(): List<String> =
    rawCredentials.execCmdAssertSucceed("ps -eo args=", verbose = false).lines().map { it.trim() }

  fun isBackendHostProcessAlive(projectPath: String): Boolean =
    processCommandLines().any { it.endsWith("$LAUNCHER run $projectPath") }

  fun isBackendStatusProcessAlive(projectPath: String): Boolean =
    processCommandLines().any { it.endsWith("$LAUNCHER status $projectPath") }

  /** The status of every backend running on the host, found from their launchers' command lines. */
  fun getOpenedProjects(): List<UnattendedHostStatus> =
    processCommandLines().mapNotNull { backendCommandLine.find(it) }
      .map { getHostIdeStatus(it.groupValues[1], it.groupValues[2]) }
      .filter { !it.projects.isNullOrEmpty() }

  /** The IDEs unpacked in the default install folder (and those linked there from a custom path). */
  val installedIDEs: List<InstalledIde>
    get() {
      val dist = getDefaultRemoteIdeDir(homeDir)
      val infoFiles = rawCredentials.execCmd("find -L ${quoteRemoteArgument(dist)} -mindepth 2 -maxdepth 2 -name product-info.json")
        .stdout.lines().filter { it.isNotBlank() }
      return infoFiles.mapNotNull { file ->
        val info = JsonParser.parseString(rawCredentials.execCmdAssertSucceed("cat ${quoteRemoteArgument(file)}")).asJsonObject
        val product = IntelliJPlatformProduct.fromProductCode(info.get("productCode").asString) ?: return@mapNotNull null
        InstalledIde(product, info.get("buildNumber").asString, file.removeSuffix("/product-info.json"), info.get("version").asString)
      }
    }

  /** Whether the plug-in can deploy to this host, by the rule of [checkRemoteOS]. */
  context(ProgressCoroutineScope)
  suspend fun isSupportedHost(): Boolean = checkRemoteOS(this)
}
