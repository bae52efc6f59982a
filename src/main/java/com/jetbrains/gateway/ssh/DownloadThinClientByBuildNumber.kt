package com.jetbrains.gateway.ssh

import com.intellij.openapi.rd.util.ProgressCoroutineScope
import com.intellij.remoteDev.downloader.CodeWithMeClientDownloader

import java.nio.file.Path

/**
 * Downloads the thin client and its JDK for the given build number.
 */
internal fun ProgressCoroutineScope.downloadThinClientByBuildNumber(buildNumber: String): Pair<Path, Path> {
  // Unlike downloadThinClientBlock, this passes no runtime version, only the build number.
  return CodeWithMeClientDownloader.downloadClientAndJdk(buildNumber, indicator)
}
