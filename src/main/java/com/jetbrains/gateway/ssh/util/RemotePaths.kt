/*
 * Builds the path strings a remote IDE uses on the host and the local client log path, and lists
 * remote files after validating the starting path. Both log paths derive from one per-project
 * system directory under the home's JetBrains cache, so getLogFilePath, both getLogsDirPath
 * overloads and ideSystemDir must agree on its layout.
 */
package com.jetbrains.gateway.ssh.util

import com.intellij.openapi.application.PathManager
import com.jetbrains.gateway.ssh.FileSystemItem
import com.jetbrains.gateway.ssh.SshCommandsExecutor

/**
 * Gets path to the log file
 */
fun getLogFilePath(homeDir: String, remoteProjectPath: String, productCode: String): String {
  return getLogsDirPath(homeDir, remoteProjectPath, productCode) + "/idea.log"
}

/**
 * Returns remote path to ide system dir
 */
private fun ideSystemDir(homeDir: String, remoteProjectPath: String, productCode: String): String {
  // Slashes become underscores so the project path fits in one directory name, e.g. home
  // "/home/u", code "XY", project "/srv/app" gives
  // "/home/u/.cache/JetBrains/RemoteDev-XY/_srv_app".
  val flattenedProjectPath = remoteProjectPath.replace("/", "_")
  return "$homeDir/.cache/JetBrains/RemoteDev-$productCode/$flattenedProjectPath"
}

/**
 * Returns remote path to the log dir of the ide for the given project
 */
fun getLogsDirPath(homeDir: String, remoteProjectPath: String, productCode: String): String {
  return ideSystemDir(homeDir, remoteProjectPath, productCode) + "/log"
}

/**
 * Returns default platform local log path, see [PathManager.getDefaultLogPathFor]
 *
 * @param buildNumber JetBrains client build number
 */
fun getDefaultClientLogPath(buildNumber: String): String {
  return PathManager.getDefaultLogPathFor("JetBrainsClient${buildNumber}")
}

/**
 * Asks the remote for the product code of the IDE at remoteIdePath and for its home directory,
 * then delegates to the string-based overload.
 */
fun getLogsDirPath(remoteCommandsExecutor: SshCommandsExecutor, remoteIdePath: String, remoteProjectPath: String): String {
  val productCode = remoteCommandsExecutor.getProductCode(remoteIdePath)
  val home = remoteCommandsExecutor.homeDir
  return getLogsDirPath(home, remoteProjectPath, productCode)
}

fun getDefaultRemoteIdeDir(userHomeDir: String) = "$userHomeDir/.cache/JetBrains/RemoteDev/dist"

suspend fun listFilesAndDirsOnRemote(path: String?,
                                     excludePattern: String?,
                                     maxDepth: Int = 1,
                                     dirOrFile: FileSystemItem = FileSystemItem.Any,
                                     executor: SshCommandsExecutor): List<String> {
  // An invalid, relative or missing path yields an empty list rather than an error, so callers
  // cannot tell a failed validation from an empty directory.
  val validation = validateRemotePath(path?.trim(), executor)
  if (validation is ResolvedPath) {
    return listFilesAndDirs(validation.path, excludePattern, maxDepth, dirOrFile, executor)
  }
  return emptyList()
}

private fun listFilesAndDirs(path: String,
                             excludePattern: String?,
                             maxDepth: Int,
                             dirOrFile: FileSystemItem,
                             executor: SshCommandsExecutor) = executor.listFilesAndDirsOnRemote(path, excludePattern, maxDepth, dirOrFile)

/**
 * Trailing slashes are dropped so "/opt/ide/" and "/opt/ide" give the same launcher path.
 */
fun getPathToLauncher(pathToIde: String) = "${pathToIde.trimEnd('/')}/bin/remote-dev-server.sh"
