package com.jetbrains.gateway.ssh

import com.google.gson.JsonParser
import com.intellij.remote.RemoteCredentials

/**
 * Remote commands of the SSH flow, each a plain shell command on the host of [rawCredentials].
 */
class SshCommandsExecutor(val rawCredentials: RemoteCredentials) {
  companion object {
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
}
