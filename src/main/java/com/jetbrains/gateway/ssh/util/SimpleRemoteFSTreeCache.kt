/*
 * Supplies text-completion candidates for remote filesystem paths, holding one directory level in
 * memory. updateCache picks whether to refetch from the remote, descend a level using already
 * stored children, or keep the data. getItems then turns the cached names into full paths. Both
 * run under a shared lock and block on coroutines.
 */
package com.jetbrains.gateway.ssh.util

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.util.PathUtil
import com.intellij.util.textCompletion.TextCompletionCache
import kotlinx.coroutines.runBlocking

class SimpleRemoteFSTreeCache(
  private val retrieveDataFromRemote: suspend (path: String, foldersOnly: Boolean) -> List<String>,
  private val foldersOnly: Boolean,
  private var basePath: String = "",
  private val cache: MutableMap<String, MutableList<String>> = HashMap(),
) : TextCompletionCache<String> {
  private val lock = Any()

  /**
   * Items come only from the remote through updateCache, so items passed in here are ignored.
   */
  override fun setItems(items: Collection<String>) {}

  override fun getItems(prefix: String, parameters: CompletionParameters?): Collection<String> {
    // Completions are offered only when the text before the last slash equals the cached base. For
    // example, prefix "/home/us" matches basePath "/home"; any other prefix gets an empty list.
    return if (basePath != prefix.substringBeforeLast("/")) mutableListOf()
    else {
      synchronized(lock) {
        runBlocking {
          cache.keys.map { "$basePath/$it" }
        }
      }
    }
  }

  override fun updateCache(prefix: String, parameters: CompletionParameters?) {
    synchronized(lock) {
      runBlocking {
        when (needToUpdateCache(prefix)) {
          UpdateType.REINIT -> reinit(prefix)
          UpdateType.MOVE_TO_NEXT_LEVEL -> moveToNextLevel(prefix)
          UpdateType.NOT_NEEDED -> Unit
        }
      }
    }
  }

  enum class UpdateType {
    MOVE_TO_NEXT_LEVEL,
    REINIT,
    NOT_NEEDED
  }

  /**
   * [basePath] - path the cache was built for.
   * [cache] - map -> key: "" - not relevant in the context of further search,
   *  other key - relevant item, value - list of possible completions for this item.
   */
  private suspend fun moveToNextLevel(fromPath: String) {
    // Looks up the last segment of fromPath, e.g. "user" for "/home/user" under parent "/home".
    // Its stored children become the new keys, so descending needs no remote call.
    val shortResult = cache.getOrDefault(fromPath.substring(
      PathUtil.getParentPath(fromPath).length + 1), mutableListOf()
    )
    if (shortResult.isEmpty()) reinit(fromPath)
    else {
      basePath = fromPath
      cache.clear()
      shortResult.forEach { cache[it] = mutableListOf() }
    }
  }

  private suspend fun reinit(fromPath: String) {
    basePath = fromPath
    cache.clear()
    retrieveDataFromRemote(fromPath, foldersOnly).forEach { data ->
      val isDirectory = data.endsWith("/")
      // Entries are grouped by part count: "/a/b/" gives four parts and records b/ under a/,
      // "/a/b" gives three and records file b under a/, and "/a" gives two and becomes key a.
      val twoLastPartsOfPath = data.split("/")
      if (twoLastPartsOfPath.size == 4) {
        // level has deep 3, cache contain: deep = 2, grouping folders to determine the relevant part of the path.
        cache.getOrPut(twoLastPartsOfPath[1] + "/") { mutableListOf() }.add(twoLastPartsOfPath[2] + "/")
      } else if (twoLastPartsOfPath.size == 3) {
        if (isDirectory) cache[twoLastPartsOfPath[1] + "/"] = mutableListOf()
        else cache.getOrPut(twoLastPartsOfPath[1] + "/") { mutableListOf() }.add(twoLastPartsOfPath[2])
      } else if ((data != "/") && (twoLastPartsOfPath.size == 2)) cache[twoLastPartsOfPath[1]] = mutableListOf()
      else cache[""] = mutableListOf()
    }
  }

  private fun needToUpdateCache(fromPath: String): UpdateType {
    return when {
      (basePath.isBlank() && cache.isEmpty()) ||
      (basePath == fromPath && cache.isEmpty()) ||
      (basePath.length > fromPath.length) -> UpdateType.REINIT
      // A fromPath one level below basePath, e.g. "/home/user" after "/home", can reuse cached
      // children; any other jump refetches.
      basePath != fromPath -> if (basePath != PathUtil.getParentPath(fromPath)) UpdateType.REINIT else UpdateType.MOVE_TO_NEXT_LEVEL
      else -> UpdateType.NOT_NEEDED
    }
  }
}
