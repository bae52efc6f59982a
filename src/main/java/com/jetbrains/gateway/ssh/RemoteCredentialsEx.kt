package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.logger

object RemoteCredentialsEx {
  val logger = logger<RemoteCredentialsEx>()

  // Captures everything after the marker that getShellAgnosticCommandline prints first.
  val execOutputRegex = Regex("REMOTE_EXEC_OUTPUT_MARKER_(.*)", RegexOption.DOT_MATCHES_ALL)
}
