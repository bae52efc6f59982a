package com.jetbrains.gateway.ssh.util

/** A remote path that was checked: either resolved to an absolute path, or an error to show. */
sealed class PathValidationResult {
  val pathOrNull: String? get() = (this as? ResolvedPath)?.path
  val errorOrNull: String? get() = (this as? PathValidationError)?.error

  /** Goes on with [next] from a resolved path; an error stays as it is. */
  fun flatMap(next: (ResolvedPath) -> PathValidationResult): PathValidationResult = when (this) {
    is ResolvedPath -> next(this)
    is PathValidationError -> this
  }
}

data class ResolvedPath(val path: String) : PathValidationResult()

data class PathValidationError(val error: String) : PathValidationResult()
