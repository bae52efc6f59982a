// Stand-in for the host's path manager: the host's folders below one home folder, set by the
// system property host.home (default ~/.remote-dev-host).
package com.intellij.openapi.application

import java.io.File

object PathManager {
  @JvmStatic
  fun getHomePath(): String = System.getProperty("host.home") ?: File(System.getProperty("user.home"), ".remote-dev-host").path

  @JvmStatic
  fun getLogPath(): String = File(getHomePath(), "log").path

  @JvmStatic
  fun getConfigPath(): String = File(getHomePath(), "config").path

  @JvmStatic
  fun getSystemPath(): String = File(getHomePath(), "system").path

  /** The log folder of another program of the host, named by its [selector]. */
  @JvmStatic
  fun getDefaultLogPathFor(selector: String): String = File(getHomePath(), "$selector/log").path
}
