/*
 * Validates a remote path in two steps: resolvePath rejects null or blank input, expands a leading
 * tilde with the executor's home directory and accepts only absolute paths, and validateRemotePath
 * trims the input first, then asks the remote whether the resolved path exists.
 */
package com.jetbrains.gateway.ssh.util

import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.SshCommandsExecutor

suspend fun validateRemotePath(path: String?, executor: SshCommandsExecutor): PathValidationResult {
  return resolvePath(path?.trim(), executor).flatMap {
    checkIfExists(it.path, executor)
  }
}

private fun checkIfExists(path: String, executor: SshCommandsExecutor): PathValidationResult {
  return if (executor.isPathPresentOnRemote(path)) ResolvedPath(path)
  else PathValidationError(GatewayBundle.message("ssh.deploy.checkingDirectory.dirNotExists", path))
}

/**
 * Performs general validation and expanding of [path],
 * but doesn't check on remote that [path] exists
 */
fun resolvePath(path: String?, executor: SshCommandsExecutor): PathValidationResult {
  if (path.isNullOrBlank()) {
    return PathValidationError(GatewayBundle.message("ssh.deploy.checkingDirectory.emptyPath"))
  }
  val homePath = executor.homeDir
  return when {
    path == "~" -> ResolvedPath(homePath)
    // E.g. "~/work" with home "/home/u" gives "/home/u/work"; "~user" or "work" ends in the error
    // branch.
    path.startsWith("~/") -> {
      val rest = path.substring(2)
      ResolvedPath("$homePath/${rest}")
    }
    path.startsWith("/") -> {
      ResolvedPath(path)
    }
    else -> {
      PathValidationError(GatewayBundle.message("ssh.path.should.start.with"))
    }
  }
}
