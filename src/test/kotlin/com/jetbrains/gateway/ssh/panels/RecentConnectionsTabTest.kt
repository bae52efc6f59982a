/*
 * Checks end to end that a connection, recorded the same way the SSH wizard records one, shows up
 * in the welcome screen's SSH Connections tab, and that its project link starts a new client
 * against the remote backend. Each test instance gets a fresh project folder under
 * RemoteHost.home, named with a random UUID, so backend() can pick out the one opened-projects
 * entry that serves it. After each test, stopBackend kills that backend and clears
 * Messages.testAnswer. Progress is judged only by text appended to the client log after a
 * remembered length.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.ActionLink
import com.jetbrains.gateway.*
import com.jetbrains.gateway.ssh.*
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent
import java.io.File
import java.util.UUID
import javax.swing.*

class RecentConnectionsTabTest {
  private val executor = SshCommandsExecutor.create(RemoteHost.credentials())
  private val project = File(RemoteHost.home, "projects/r-${UUID.randomUUID()}").apply { mkdirs() }.path
  private val build = "221.6008.13"
  private val clientLog = RemoteHost.clientLog(build)

  // singleOrNull gives null both when no backend serves the project and when more than one does.
  private fun backend() = executor.getOpenedProjects().singleOrNull { it.projects!!.any { p -> p.projectPath == project } }

  @AfterEach
  fun stopBackend() {
    Messages.testAnswer = null
    backend()?.let { executor.killHostIde(it.idePath, project) }
  }

  @Test
  fun `a recorded connection is listed in the SSH Connections tab and reopens its project, the backend running or not`() {
    val parameters = RemoteHost.deployParameters(project, build)
    assertEquals(emptyList<String>(), RemoteHost.connect(parameters))
    // As the wizard records a downloaded IDE on Next.
    addToRecent(runBlocking { SshMultistagePanelContext.fromParameters(parameters) },
                IdeWithStatus(IntelliJPlatformProduct.IDEA, build, IdeStatus.DOWNLOAD, parameters.getValue("customDownloadLink"), "2022.1.3"))
    waitFor("the first client to reach the backend", 30_000) { clientLog.readText().contains("serving $project") }

    val frame = onEdt { JFrame().apply { contentPane.add(Host.createWelcomeScreen()); setSize(1000, 700); isVisible = true } }
    try {
      val open = onEdt {
        // The click goes to the label's grandparent, which is taken here as the clickable tab
        // entry.
        val entry = frame.find<JLabel>().single { it.text == "SSH Connections" }.parent.parent
        entry.dispatchEvent(MouseEvent(entry, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false))
        assertTrue(frame.find<JLabel>().any { it.isShowing && it.text.orEmpty().contains("127.0.0.1") })
        frame.find<ActionLink>().single { it.text == project && it.isShowing }
          .also { assertTrue(it.parent.components.any { c -> c is JLabel && c.text == "${IntelliJPlatformProduct.IDEA.ideName} $build" }) }
      }
      // The same link is opened twice. The first pass runs with the backend still up. The second
      // runs after the backend is killed and no opened-projects entry serves the project any more,
      // so that pass needs a backend started again.
      for (running in listOf(true, false)) {
        if (!running) executor.killHostIde(backend()!!.idePath, project).also { waitFor("the backend to stop") { backend() == null } }
        // Only log text past this offset counts, so lines left by the first client or the first
        // pass cannot satisfy the wait.
        val from = clientLog.length().toInt()
        onEdt { open.doClick() }
        waitFor("a new client to reach the backend (running: $running)", 60_000) {
          clientLog.readText().substring(from).let { it.contains("started with") && it.contains("serving $project") }
        }
      }
    }
    finally {
      onEdt { frame.dispose() }
    }
  }
}
