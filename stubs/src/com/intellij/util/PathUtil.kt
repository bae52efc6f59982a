// Stand-in for the host's path string helpers.
package com.intellij.util

object PathUtil {
  /** "/a/b" and "/a/b/" give "/a"; "/a" and "a" give "". */
  @JvmStatic
  fun getParentPath(path: String): String {
    val trimmed = if (path.length > 1) path.removeSuffix("/") else path
    val end = trimmed.lastIndexOf('/')
    return if (end <= 0) "" else trimmed.substring(0, end)
  }
}
