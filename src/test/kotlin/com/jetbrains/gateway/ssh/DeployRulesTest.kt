/*
 * Tests the deploy rules. These cover which IDEs are offered and in what order, what the products
 * feed gives per product and platform, where the remote IDE goes, when an install counts as
 * complete, which status matches a project, and how a wizard context survives being turned into
 * parameters and back. Tests that touch the remote host work in folders with random names.
 */
package com.jetbrains.gateway.ssh

import com.intellij.ssh.config.unified.SshConfigManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.util.UUID

class DeployRulesTest {
  private val executor = SshCommandsExecutor.create(RemoteHost.credentials())
  private val idea = IntelliJPlatformProduct.IDEA

  @Test
  fun `installed IDEs come first, and offered builds that are installed are not offered again`() {
    val installed = listOf(InstalledIde(idea, "221.5080.210", "/ides/a", "2022.1.2"))
    val offered = listOf(AvailableIde(idea, "221.5080.210", "link-a", "2022.1.2"), AvailableIde(idea, "221.6008.13", "link-b", "2022.1.3"),
                         AvailableIde(IntelliJPlatformProduct.PYCHARM, "221.6008.17", "link-c", "2022.1.3"))
    // The offered 221.5080.210 is dropped because that build is installed; installed entries lead.
    assertEquals(listOf("/ides/a", "link-b", "link-c"), getIdeToShow(installed, offered).map { it.source })
    val sorted = (getIdeToShow(emptyList(), offered.reversed()) + getIdeToShow(installed, emptyList())).sorted()
    // The expected order puts the installed IDE first, then IDEA builds newest first (221.6008.13
    // before 221.5080.210), then PyCharm.
    assertEquals(listOf("/ides/a", "link-b", "link-a", "link-c"), sorted.map { it.source })
  }

  @Test
  fun `the products feed offers the newest 221 build for a Linux x86_64 host only`() {
    val linux = DeployTargetOS(DeployTargetOS.OSKind.Linux, DeployTargetOS.OSArch.X86_64)
    // Only the newest 221 build, 2022.1.3, is offered for Linux x86_64.
    assertEquals(listOf("221.6008.13" to "2022.1.3"),
                 CachingProductsJsonWrapper.getAvailableIdes(idea, linux).map { it.buildNumber to it.presentableVersion })
    // An unknown architecture gets nothing, and so does GoLand on a supported platform.
    assertEquals(emptyList<AvailableIde>(),
                 CachingProductsJsonWrapper.getAvailableIdes(idea, DeployTargetOS(DeployTargetOS.OSKind.Linux, DeployTargetOS.OSArch.Unknown)))
    assertEquals(emptyList<AvailableIde>(), CachingProductsJsonWrapper.getAvailableIdes(IntelliJPlatformProduct.GOLAND, linux))
  }

  @Test
  fun `the IDE path is the install folder plus the download hash, unless an installed IDE is chosen`() {
    val context = SshMultistagePanelContext(customDownloadLink = "http://127.0.0.1/backend-IU-1.tar.gz")
    val downloader = SshDeployFlowUtil.createTarGzDownloader(context)
    assertTrue(downloader is LinkRemoteHostDownloader)
    // With no download location, the path is home plus .cache/JetBrains/RemoteDev/dist and the
    // downloader's hash.
    assertEquals("/home/u/.cache/JetBrains/RemoteDev/dist/${downloader.downloadHash}", SshDeployFlowUtil.getRemoteIdePath(context, "/home/u", downloader))
    context.downloadLocation = "/opt/ides"
    // A download location replaces that folder; the hash stays.
    assertEquals("/opt/ides/${downloader.downloadHash}", SshDeployFlowUtil.getRemoteIdePath(context, "/home/u", downloader))
    context.ide = InstalledIde(idea, "1", "/ides/x")
    // A chosen installed IDE overrides both.
    assertEquals("/ides/x", SshDeployFlowUtil.getRemoteIdePath(context, "/home/u", downloader))

    // An empty link throws IllegalArgumentException, while text that is not a URL throws
    // MalformedURLException.
    assertThrows<IllegalArgumentException> { SshDeployFlowUtil.createTarGzDownloader(SshMultistagePanelContext(customDownloadLink = "")) }
    assertThrows<java.net.MalformedURLException> { SshDeployFlowUtil.createTarGzDownloader(SshMultistagePanelContext(customDownloadLink = "no link")) }
    // The SFTP upload method with a local archive gives the SFTP downloader instead.
    assertTrue(SshDeployFlowUtil.createTarGzDownloader(SshMultistagePanelContext(downloadMethod = SshDownloadMethod.SftpUpload,
                                                                                 pathToLocalTarGzToUpload = "/a.tar.gz")) is SftpRemoteHostDownloader)
  }

  @Test
  fun `an IDE counts as installed by its marker in the default folder, by its product info elsewhere`() {
    val base = "${executor.homeDir}/rules-${UUID.randomUUID()}"
    val default = "$base/.cache/JetBrains/RemoteDev/dist/x"
    executor.createPathOnRemote("$default/product-info.json", FileSystemItem.File)
    // In the default folder, product-info.json alone is not enough; the .expandSucceeded marker is
    // required.
    assertFalse(SshDeployFlowUtil.checkIdeProperlyInstalled(executor, default))
    executor.createPathOnRemote("$default/.expandSucceeded", FileSystemItem.File)
    assertTrue(SshDeployFlowUtil.checkIdeProperlyInstalled(executor, default))
    assertFalse(SshDeployFlowUtil.checkIdeProperlyInstalled(executor, "$base/custom"))
    executor.createPathOnRemote("$base/custom/product-info.json", FileSystemItem.File)
    // Outside the default folder, product-info.json alone counts.
    assertTrue(SshDeployFlowUtil.checkIdeProperlyInstalled(executor, "$base/custom"))
  }

  @Test
  fun `a status counts only with exactly one entry for the project`() {
    val ide = File(RemoteHost.home, "rules-${UUID.randomUUID()}")
    val idePath = ide.path
    // The script echoes a fixed status with four project entries: /p with a link, /q with an empty
    // link, and /r twice; the newlines are removed so echo prints one line.
    File(ide, "bin/remote-dev-server.sh").apply { parentFile.mkdirs() }.writeText("#!/bin/sh\necho '" + """{"appPid": 1, "appVersion": "IU-1",
      "runtimeVersion": "17", "unattendedMode": true, "idePath": "x", "projects": [{"projectPath": "/p", "joinLink": "tcp://h:1#jt=a"},
      {"projectPath": "/q", "joinLink": ""}, {"projectPath": "/r", "joinLink": "x"}, {"projectPath": "/r", "joinLink": "y"}]}""".replace("\n", "") + "'\n")
    File(ide, "bin/remote-dev-server.sh").setExecutable(true)
    assertEquals(1L, SshDeployFlowUtil.getStatusWithSuitableRemoteProject(executor, idePath, "/p")?.appPid)
    // /q has one entry, but its empty link makes it not match.
    assertNull(SshDeployFlowUtil.getStatusWithSuitableRemoteProject(executor, idePath, "/q"))
    // /r is rejected for having two entries.
    assertNull(SshDeployFlowUtil.getStatusWithSuitableRemoteProject(executor, idePath, "/r"))
    // A folder without the script yields null.
    assertNull(SshDeployFlowUtil.getStatusWithSuitableRemoteProject(executor, "$idePath/none", "/p"))
  }

  @Test
  fun `a context comes back from its parameters`() = runBlocking {
    val config = SshConfigManager.getInstance(null).findConfigById("remote-host")!!
    val context = SshMultistagePanelContext(sshConfig = config, remoteProjectPath = "/p", downloadMethod = SshDownloadMethod.SftpUpload,
                                            pathToLocalTarGzToUpload = "/a.tar.gz", customDownloadLink = "http://h/a.tar.gz", ide = InstalledIde(idea, "221.1", "/ides/x"),
                                            downloadLocation = "/opt", deploy = false)
    val restored = SshMultistagePanelContext.fromParameters(context.toParameters())
    // The round trip is compared through toString.
    assertEquals(context.toString(), restored.toString())
    assertTrue(restored.ide is InstalledIde)
    // An unknown product code leaves the IDE null.
    assertNull(SshMultistagePanelContext.fromParameters(context.toParameters() + ("productCode" to "XX")).ide)
    // An SSH config id that is not found throws IllegalStateException.
    assertThrows<IllegalStateException> { runBlocking { SshMultistagePanelContext.fromParameters(mapOf("ssh" to "no-such-host")) } }
    // runBlocking returns its last expression, so Unit makes the test function return Unit, as
    // JUnit test methods must.
    Unit
  }
}
