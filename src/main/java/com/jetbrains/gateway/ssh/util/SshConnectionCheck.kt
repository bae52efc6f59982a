package com.jetbrains.gateway.ssh.util

import com.intellij.openapi.rd.util.withModalProgressContext
import com.intellij.remote.RemoteCredentials
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.execCmdAssertSucceed
import kotlin.coroutines.cancellation.CancellationException

/** "user@host:port", the name a connection is shown and logged by. */
fun generateSshConfigName(host: String, username: String, port: Int): String = "$username@$host:$port"

data class SshConnectionCheckResult(val isSucceeded: Boolean, val errorMessage: String?)

/**
 * Connects and runs a trivial command under a modal progress. A password or passphrase the
 * connection lacks is asked on the way.
 */
suspend fun checkSshConnectionUnderModalProgress(credentials: RemoteCredentials): SshConnectionCheckResult =
  withModalProgressContext(GatewayBundle.message("ssh.deploy.connectingToHost")) {
    try {
      credentials.execCmdAssertSucceed("true")
      SshConnectionCheckResult(true, null)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      SshConnectionCheckResult(false, e.message)
    }
  }
