/*
 * Downloads the thin client and JDK matching the build and runtime reported by the remote host.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.rd.util.ProgressCoroutineScope
import com.intellij.remoteDev.downloader.CodeWithMeClientDownloader
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus

import java.nio.file.Path

internal fun ProgressCoroutineScope.downloadThinClientBlock(hostStatus: UnattendedHostStatus): Pair<Path, Path> {
  // Takes the second dash-separated part of appVersion. A value with no dash throws here.
  val buildNumber = hostStatus.appVersion.split("-")[1]
  return CodeWithMeClientDownloader.downloadClientAndJdk(buildNumber, hostStatus.runtimeVersion, indicator)
}
