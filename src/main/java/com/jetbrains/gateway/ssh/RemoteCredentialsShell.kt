package com.jetbrains.gateway.ssh

enum class RemoteCredentialsShellType { POSIX, FISH, CSH, UNKNOWN }

/** The user's login shell on the remote host: its executable and the syntax it takes. */
data class RemoteCredentialsShell(val executable: String, val type: RemoteCredentialsShellType)

class UnsupportedShellException(val shell: RemoteCredentialsShell) :
  RuntimeException("Unsupported shell on the remote host: ${shell.executable}")
