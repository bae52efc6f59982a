// Stand-in for the host's logging setup: where the host's log file is.
package com.intellij.idea

import com.intellij.openapi.application.PathManager
import java.nio.file.Path
import java.nio.file.Paths

object LoggerFactory {
  @JvmStatic
  fun getLogFilePath(): Path = Paths.get(PathManager.getLogPath(), "idea.log")
}
