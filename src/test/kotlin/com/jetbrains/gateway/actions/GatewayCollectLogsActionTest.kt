/*
 * End-to-end test of the log collection action against a real SSH host. Two projects are deployed
 * and recorded. The SSH config file is then swapped for one that adds a second name for the same
 * host and an unreachable host, and more recent connections are recorded. The action must still
 * produce one new zip holding the remote logs of each project and build, plus the client logs of
 * the build.
 */
package com.jetbrains.gateway.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.ui.Messages
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.ssh.InstalledIde
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import com.jetbrains.gateway.ssh.RemoteHost
import com.jetbrains.gateway.ssh.SshCommandsExecutor
import com.jetbrains.gateway.ssh.SshRecentConnectionsManager
import com.jetbrains.gateway.waitFor
import host.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile

class GatewayCollectLogsActionTest {
  private val build = "221.5080.210"

  /** Deploys [project] and records it as the wizard does; the installed IDE. */
  private fun connectAndRecord(project: String): InstalledIde {
    // connect is expected to return an empty list for a good deploy.
    assertEquals(emptyList<String>(), RemoteHost.connect(RemoteHost.deployParameters(project, build)))
    val executor = SshCommandsExecutor.create(RemoteHost.credentials())
    // Fails unless exactly one opened-project status lists this path.
    val status = executor.getOpenedProjects().single { it.projects!!.any { p -> p.projectPath == project } }
    val ide = InstalledIde(IntelliJPlatformProduct.IDEA, build, status.idePath)
    SshRecentConnectionsManager.getInstance().add(SshConfigManager.getInstance(null).findConfigById("remote-host")!!, ide, project)
    // The host IDE is stopped, so the logs are collected from an IDE that is no longer running.
    executor.killHostIde(status.idePath, project)
    return ide
  }

  @Test
  fun `the action zips each recent project's remote IDE logs and the client logs of its build, skipping a host it can't reach`() {
    val sshConfigFile = System.getProperty("ssh.config.file")
    // Random folder names keep each run's projects and zip entry names new.
    val projects = List(2) { File(RemoteHost.home, "projects/logs-${UUID.randomUUID()}").apply { mkdirs() }.path }
    projects.forEach { connectAndRecord(it) }
    val unreachable = File(RemoteHost.dir, "unreachable_config").apply {
      val config = File(sshConfigFile).readText()
      writeText(config + config.replace("Host remote-host", "Host other") + "Host unreachable\n  HostName 127.0.0.1\n  Port 1\n")
    }
    // The lookups of "other" and "unreachable" below depend on this property; finally restores it.
    System.setProperty("ssh.config.file", unreachable.path)
    try {
      // Another connection, taken first: the same project with another build, after one with no logs folder.
      val other = SshConfigManager.getInstance(null).findConfigById("other")!!
      SshRecentConnectionsManager.getInstance().add(other, InstalledIde(IntelliJPlatformProduct.IDEA, "221.6008.13", "/ide"), projects[0])
      SshRecentConnectionsManager.getInstance().add(other, InstalledIde(IntelliJPlatformProduct.IDEA, build, "/ide"), "/never/opened")
      // This entry must be skipped without stopping the action.
      SshRecentConnectionsManager.getInstance().add(SshConfigManager.getInstance(null).findConfigById("unreachable")!!,
                                                    InstalledIde(IntelliJPlatformProduct.IDEA, build, "/nowhere"), "/nowhere/project")
      // Snapshot taken first, so only a zip created by this run is counted.
      val zipsBefore = zips()
      Host.actions.values.filterIsInstance<GatewayCollectLogsAction>().single().actionPerformed(AnActionEvent(null))
      // Waits up to 60 s for the zip.
      waitFor("the zip", 60_000) { (zips() - zipsBefore).isNotEmpty() }
      val entries = ZipFile((zips() - zipsBefore).single()).use { zip -> zip.entries().toList().map { it.name } }
      for (project in projects) {
        // For example, build 221.5080.210 and folder logs-x give
        // "logs_from_remote_IU221.5080.210_logs-x/idea.log".
        assertTrue("logs_from_remote_IU${build}_${File(project).name}/idea.log" in entries, entries.toString())
      }
      // The same project also appears under the second build recorded through "other".
      assertTrue("logs_from_remote_IU221.6008.13_${File(projects[0]).name}/idea.log" in entries, entries.toString())
      assertTrue("logs_from_client_IU$build/thin-client.log" in entries, entries.toString())
    }
    finally {
      // Cleared so a test answer for message dialogs does not leak into later tests.
      Messages.testAnswer = null
      System.setProperty("ssh.config.file", sshConfigFile)
    }
  }

  /**
   * listFiles returns null for an unreadable folder, which becomes an empty set here.
   */
  private fun zips() = File(PathManager.getSystemPath()).listFiles { f -> f.name.endsWith(".zip") }.orEmpty().toSet()
}
