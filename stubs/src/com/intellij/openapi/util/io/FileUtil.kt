// Stand-in for the host's file helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  /** Copies the folder [from] with all it holds into [to]. */
  @JvmStatic
  fun copyDir(from: File, to: File) {
    from.copyRecursively(to, overwrite = true)
  }
}
