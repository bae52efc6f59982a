package com.jetbrains.gateway.ssh

/**
 * What a remote command gave. A null [exitCode] means it did not finish in time.
 */
data class RemoteCredentialsExecResult(val exitCode: Int?, val stdout: String, val stderr: String)

class RemoteCommandException(message: String, val command: String, val execResult: RemoteCredentialsExecResult) :
  RuntimeException("$message\nstdout: ${execResult.stdout}\nstderr: ${execResult.stderr}")
