// Stand-in for the host SSH library's credentials: where to connect, taken from one Host entry of
// the OpenSSH config file.
package com.intellij.remote

import java.io.File

data class RemoteCredentials(
  val host: String,
  val port: Int,
  val userName: String,
  /** The Host entry name the connection is resolved from. */
  val configName: String,
  val configFile: File,
)

enum class AuthType { PASSWORD, KEY_PAIR }
