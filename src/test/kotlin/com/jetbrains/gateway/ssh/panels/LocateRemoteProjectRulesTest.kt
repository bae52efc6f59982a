/*
 * Checks two rules of the locate-project step. getIdeIndexToSelect picks which IDE in a list to
 * preselect, depending on the host application's product code and the Gateway platform prefix.
 * addToRecent records a project under its ssh config among the recent connections. inHost swaps
 * ApplicationInfo's build by reflection and sets the prefix, then restores both.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.BuildNumber
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.ssh.*
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct.IDEA
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct.PYCHARM
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.UUID

class LocateRemoteProjectRulesTest {
  /**
   * Every IDE has build 221.1; only the status depends on installed.
   */
  private fun ide(product: IntelliJPlatformProduct, installed: Boolean) =
    IdeWithStatus(product, "221.1", if (installed) IdeStatus.ALREADY_INSTALLED else IdeStatus.DOWNLOAD, "/ides/x", "2022.1")

  private fun inHost(productCode: String, gateway: Boolean, action: () -> Unit) {
    val info = ApplicationInfo.getInstance()
    // Reached by reflection so the host's product code can be changed for the block.
    val field = ApplicationInfo::class.java.getDeclaredField("build").apply { isAccessible = true }
    val build = field.get(info)
    field.set(info, BuildNumber(productCode, "223.1"))
    if (gateway) System.setProperty("idea.platform.prefix", "Gateway")
    // Restores the build and clears the prefix even when the action fails.
    try { action() } finally { field.set(info, build); System.clearProperty("idea.platform.prefix") }
  }

  @Test
  fun `the host's product is preselected, installed first, in the client or another host the first installed`() {
    inHost("IU", gateway = false) {
      // In an IU host, the installed IDEA at index 2 beats the not-installed one at 1; with only a
      // not-installed IDEA the result is 1, and with no IDEA it is -1.
      assertEquals(2, getIdeIndexToSelect(listOf(ide(PYCHARM, true), ide(IDEA, false), ide(IDEA, true))))
      assertEquals(1, getIdeIndexToSelect(listOf(ide(PYCHARM, true), ide(IDEA, false))))
      assertEquals(-1, getIdeIndexToSelect(listOf(ide(PYCHARM, true))))
    }
    val installedSecond = listOf(ide(IDEA, false), ide(PYCHARM, true))
    inHost("IU", gateway = true) {
      // With the Gateway prefix, the first installed entry, PYCHARM at 1, is picked; with none
      // installed the result is -1.
      assertEquals(1, getIdeIndexToSelect(installedSecond))
      assertEquals(-1, getIdeIndexToSelect(listOf(ide(IDEA, false))))
    }
    // A GW product code picks like the Gateway prefix does.
    inHost("GW", gateway = false) { assertEquals(1, getIdeIndexToSelect(installedSecond)) }
  }

  @Test
  fun `addToRecent puts the project first under its config, once, with its IDE path, none without a path`() {
    val config = SshConfigManager.getInstance(null).findConfigById("remote-host")!!
    val path = "/recent-${UUID.randomUUID()}"
    // Also checks that the first recent connection belongs to this config.
    val projects = { SshRecentConnectionsManager.getInstance().recentConnections.first().also { assertEquals(config.id, it.sshConfigId) }.projects }
    // Describes the first project, keeping only the folder part of pathToIde.
    val described = { projects().first().run { "$projectPath $productCode $buildNumber ${pathToIde.substringBeforeLast('/')}" } }
    addToRecent(SshMultistagePanelContext(sshConfig = config, remoteProjectPath = path, downloadLocation = "/opt/ides",
                                          customDownloadLink = "http://h/backend.tar.gz"), ide(PYCHARM, false))
    // With no installed IDE, the IDE path is built under downloadLocation, /opt/ides.
    assertEquals("$path PY 221.1 /opt/ides", described())
    // The installed IDE in the context gives /ides/iu, whose parent /ides is what gets compared.
    addToRecent(SshMultistagePanelContext(sshConfig = config, remoteProjectPath = path, ide = InstalledIde(IDEA, "221.1", "/ides/iu")), ide(IDEA, true))
    // No project path is given, so nothing is added and the IU entry stays first.
    addToRecent(SshMultistagePanelContext(sshConfig = config), ide(PYCHARM, true))
    assertEquals("$path IU 221.1 /ides", described())
    assertEquals(1, projects().count { it.projectPath == path })
  }
}
