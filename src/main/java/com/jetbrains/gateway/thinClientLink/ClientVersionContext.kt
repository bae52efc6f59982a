package com.jetbrains.gateway.thinClientLink

import com.intellij.remoteDev.downloader.CodeWithMeClientDownloader
import com.jetbrains.gateway.ssh.util.getDefaultClientLogPath
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.URI

/**
 * Shared by the clients of one version: the client of that version is fetched once and every
 * launch uses it.
 */
class ClientVersionContext(val version: String) {
  private val clientAndJdk by lazy { CodeWithMeClientDownloader.downloadClientAndJdk(version) }

  fun launch(lifetime: Lifetime, link: URI) {
    CodeWithMeClientDownloader.launchClient(lifetime, clientAndJdk, getDefaultClientLogPath(version), link.toString())
  }
}
