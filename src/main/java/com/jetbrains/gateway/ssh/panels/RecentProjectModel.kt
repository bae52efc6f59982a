package com.jetbrains.gateway.ssh.panels

import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.ssh.InstalledIde
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct

/**
 * A project opened on a host with an installed IDE; only plain fields, so it is kept as JSON.
 */
class RecentProjectModel(
  val sshConfigId: String,
  val projectPath: String,
  val productCode: String,
  val buildNumber: String,
  val pathToIde: String,
) {
  val sshConfig: SshConfig
    get() = SshConfigManager.getInstance(null).findConfigById(sshConfigId) ?: error("SSH configuration ID $sshConfigId not found.")

  fun getIdeVersion(): InstalledIde =
    InstalledIde(IntelliJPlatformProduct.fromProductCode(productCode) ?: error("Unknown product code $productCode"), buildNumber, pathToIde)
}
