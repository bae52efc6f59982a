/*
 * Runs end-to-end deploy scenarios against the loopback SSH host that RemoteHost describes. Each
 * test connects through RemoteHost.connect with parameters that point at a backend archive served
 * over HTTP, then inspects the remote side through an SshCommandsExecutor. backend() finds the one
 * running backend whose project list holds this instance's project, so each test looks only at its
 * own backend. The scenarios are: reusing a running backend, the dialog for a differing build,
 * SFTP upload to a custom path, a failing link, reopening an installed IDE, connecting to a
 * running IDE, and backend restart monitoring. After each test the canned dialog answer is cleared
 * and the project's backend is killed.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.ui.Messages
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.thinClientLink.ClientVersionContext
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.gateway.waitFor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.util.UUID

class DeployTest {
  /**
   * JUnit Jupiter creates a new instance per test by default, so each test gets its own executor
   * and project directory.
   */
  private val executor = SshCommandsExecutor.create(RemoteHost.credentials())
  /**
   * Created locally under RemoteHost.home, which is also the remote home, so mkdirs here makes the
   * directory visible to the remote side.
   */
  private val project = File(RemoteHost.home, "projects/p-${UUID.randomUUID()}").apply { mkdirs() }.path
  /**
   * The default install root on the remote host; tests compare idePath prefixes and _link entries
   * against it.
   */
  private val dist = "${executor.homeDir}/.cache/JetBrains/RemoteDev/dist/"

  /**
   * A link to the local HTTP server; a build with no served archive, such as 000.missing, makes
   * the download fail.
   */
  private fun archive(build: String) = "http://127.0.0.1:${RemoteHost.httpPort}/backend-IU-$build.tar.gz"

  /**
   * Map plus puts extra pairs last, so an extra key replaces the value the base parameters give
   * it.
   */
  private fun parameters(build: String, vararg extra: Pair<String, String>) = RemoteHost.deployParameters(project, build) + extra

  /**
   * Every dialog gets the same answer; the result lists the dialogs shown during this connect, so
   * an empty list means none appeared.
   */
  private fun connect(parameters: Map<String, String>, answer: Int = Messages.CANCEL) = RemoteHost.connect(parameters, answer)

  /**
   * singleOrNull gives null both when no backend serves the project and when more than one does.
   */
  private fun backend(): UnattendedHostStatus? = executor.getOpenedProjects().singleOrNull { it.projects!!.any { p -> p.projectPath == project } }

  /**
   * A missing log counts as not showing the text, so waitFor keeps polling until the client writes
   * it.
   */
  private fun clientLogShows(build: String, text: String) = RemoteHost.clientLog(build).let { it.exists() && it.readText().contains(text) }

  @AfterEach
  fun stopBackends() {
    // Cleared so that no later dialog gets this test's answer.
    Messages.testAnswer = null
    // Kills only the backend of this test's project.
    backend()?.let { executor.killHostIde(it.idePath, project) }
  }

  @Test
  fun `connect deploys the backend, starts it and launches a client that reaches it, and a second connect reuses it`() {
    assertEquals(emptyList<String>(), connect(parameters("221.6008.13")))
    val first = backend()!!
    assertTrue(first.idePath.startsWith(dist), first.idePath)
    waitFor("the client to reach the backend") { clientLogShows("221.6008.13", "serving $project") }

    assertEquals(emptyList<String>(), connect(parameters("221.6008.13")))
    // The same pid shows that the second connect joined the running backend and did not start
    // another.
    assertEquals(first.appPid, backend()!!.appPid)
  }

  @Test
  fun `another build on an opened project asks whether to keep the running one or replace it`() {
    connect(parameters("221.6008.13"))
    val running = backend()!!
    // With NO, the dialog names both builds and the running backend stays, as the pid check below
    // confirms.
    assertEquals(listOf("Project Is Already Opened: The project is already opened in IDE IU-221.6008.13 on the remote host. " +
                        "Open it with IU-221.5080.210 instead?"), connect(parameters("221.5080.210"), Messages.NO))
    // A download link of an unknown product names the new instance.
    assertTrue(connect(parameters("221.5080.210") - "productCode" - "buildNumber", Messages.NO).single().endsWith("with the new IDE instead?"))
    assertEquals(running.appPid, backend()!!.appPid)

    // With YES, the running backend is replaced, which shows in the reported appVersion.
    connect(parameters("221.5080.210"), Messages.YES)
    assertEquals("IU-221.5080.210", backend()!!.appVersion)
  }

  @Test
  fun `an archive uploaded over SFTP deploys to a custom install path`() {
    val custom = "${executor.homeDir}/custom-${UUID.randomUUID()}"
    // These pairs override the default download method, and the archive is the same file the HTTP
    // server serves.
    val shown = connect(parameters("221.5080.210", "downloadMethod" to "SftpUpload", "downloadLocation" to custom,
                                   "pathToLocalTarGzToUpload" to File(RemoteHost.www, "backend-IU-221.5080.210.tar.gz").path))
    assertEquals(emptyList<String>(), shown)
    val idePath = backend()!!.idePath
    assertTrue(idePath.startsWith("$custom/"), idePath)
    // Even with a custom path, an entry named after the install's last path segment plus _link
    // exists under the default dist folder, with a product-info.json inside.
    assertTrue(executor.isPathPresentOnRemote("$dist${idePath.substringAfterLast('/')}_link/product-info.json", FileSystemItem.File))
  }

  @Test
  fun `a download link that fails ends with its error shown`() {
    // The customized link is replaced by one for an archive the server lacks.
    val shown = connect(parameters("221.6008.13", "customDownloadLink" to archive("000.missing")))
    assertTrue(shown.single().contains("curl"), shown.toString())
  }

  @Test
  fun `an installed IDE is reopened whether its backend runs or not, and a path with no IDE fails`() {
    connect(parameters("221.6008.13"))
    val idePath = backend()!!.idePath
    // The backend is killed first, so the first reopen has to start it from the installed path.
    executor.killHostIde(idePath, project)
    // deploy false with an idePath uses that install and skips the download.
    val reopen = parameters("221.6008.13", "deploy" to "false", "idePath" to idePath)
    assertEquals(emptyList<String>(), connect(reopen))
    val started = backend()!!
    // The second reopen finds the backend running and keeps its pid.
    assertEquals(emptyList<String>(), connect(reopen))
    assertEquals(started.appPid, backend()!!.appPid)

    // A directory under dist where nothing was installed.
    val shown = connect(reopen + ("idePath" to "${dist}none"))
    assertTrue(shown.single().contains("Failed to find IDE"), shown.toString())
  }

  @Test
  fun `connectToRunningIde connects to a backend that runs`() = runBlocking {
    connect(parameters("221.6008.13"))
    val status = backend()!!
    val config = SshConfigManager.getInstance(null).findConfigById("remote-host")!!
    // The !! fails the test if no connection results; the handle's joinLink is what the client
    // should receive.
    val (handle, info) = SshDeployFlowUtil.connectToRunningIde(LifetimeDefinition(), SshDeployFlowUtil.SshConnectInfo(config, status.idePath, project))!!
    assertEquals("221.6008.13", info.ide.buildNumber)
    waitFor("the client to be served its link") { clientLogShows("221.6008.13", "join link: ${handle.joinLink}") }
  }

  @Test
  fun `with restart monitoring on, a restarted backend's join link reaches the client`() {
    // Set before connecting so that this connection is monitored, and cleared in finally so other
    // tests run without it.
    System.setProperty("remoteDev.ssh.backendRestartMonitoring", "true")
    try {
      connect(parameters("221.6008.13"))
      val first = backend()!!
      executor.killHostIde(first.idePath, project)
      // Starts a replacement backend outside the connect flow, as a restart would.
      SshDeployFlowUtil.startHostIdeInBackgroundAndDetach(executor.rawCredentials, first.idePath, project)
      waitFor("the new backend") { backend() != null }
      val newLink = backend()!!.projects!!.single().joinLink
      assertNotEquals(first.projects!!.single().joinLink, newLink)
      // Only the part after # is matched, because the served link carries a different port, as the
      // check below shows.
      waitFor("the client to get the new link", 60_000) { clientLogShows("221.6008.13", newLink.substringAfter('#')) }
      // Through a tunnel: the client is served a forwarded local port, not the backend's own.
      val served = RemoteHost.clientLog("221.6008.13").readText().substringAfterLast("join link: ")
      // substringBefore takes the link line after the last join link.
      assertNotEquals(URI(newLink).port, URI(served.substringBefore('\n')).port)
      // Only log text after the last join link counts, so the first backend's earlier serving line
      // is not matched.
      waitFor("the client to reach the new backend") { RemoteHost.clientLog("221.6008.13").readText().substringAfterLast("join link: ").contains("serving $project") }
    }
    finally {
      System.clearProperty("remoteDev.ssh.backendRestartMonitoring")
    }
  }

  @Test
  fun `restart monitoring that finds the new backend on its last attempt keeps the client`() = runTest {
    connect(parameters("221.6008.13"))
    val first = backend()!!
    executor.killHostIde(first.idePath, project)
    // A handle built by the test, so the reconnect's new link can be read back from
    // handle.joinLink.
    val handle = ThinClientHandle("monitored", LifetimeDefinition(), URI("gwws://monitored"), ClientVersionContext("221.6008.13"))
    // Launched in the test scope, so its delays follow the virtual clock.
    val monitoring = launch { startBackendRestartMonitoring(first.appPid, handle.lifetime, executor, first.idePath, project, handle) }
    // 12 × 5000 + 1 = 60,001 ms, one millisecond past the twelfth period.
    advanceTimeBy(12 * 5000L + 1) // twelve failed pid checks leave one attempt
    SshDeployFlowUtil.startHostIdeInBackgroundAndDetach(executor.rawCredentials, first.idePath, project)
    waitFor("the new backend") { backend() != null }
    // The checks go on in virtual time while this waits for the reconnect's outcome.
    withContext(Dispatchers.IO) { waitFor("the reconnect to end") { monitoring.isCompleted || testScheduler.currentTime > 70_000 } }
    assertEquals(backend()!!.projects!!.single().joinLink, handle.joinLink.toString())
    // A live lifetime means the client was kept, not closed.
    assertTrue(handle.lifetime.isAlive)
    handle.close()
  }
}
