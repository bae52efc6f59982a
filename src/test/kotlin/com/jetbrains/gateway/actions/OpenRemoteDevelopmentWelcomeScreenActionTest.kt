/*
 * Tests the action that opens the Remote Development dialog. The action is posted to the event
 * thread, and the test polls for the showing dialog. Firing the UI service's connected signal must
 * close the dialog, a reopened dialog must keep the earlier size and place, and reset must reach
 * whichever welcome screen is current.
 */
package com.jetbrains.gateway.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import com.jetbrains.gateway.TestConnector
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.find
import com.jetbrains.gateway.impl.GatewayUIService
import com.jetbrains.gateway.onEdt
import com.jetbrains.gateway.waitFor
import com.jetbrains.gateway.withConnectors
import host.Host
import host.StandInProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.SwingUtilities

class OpenRemoteDevelopmentWelcomeScreenActionTest {
  private val action = Host.actions.values.filterIsInstance<OpenRemoteDevelopmentWelcomeScreenAction>().single()
  private val project = StandInProject("demo")

  private fun openDialog(): JDialog {
    // Posted with invokeLater so the test thread is free to poll while the action runs.
    SwingUtilities.invokeLater { action.actionPerformed(AnActionEvent(project)) }
    lateinit var dialog: JDialog
    waitFor("the dialog") {
      // Picks the first showing JDialog.
      onEdt { Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } }?.also { dialog = it } != null
    }
    return dialog
  }

  @Test
  fun `the action is disabled without a project`() {
    val event = AnActionEvent(null)
    action.update(event)
    assertFalse(event.presentation.isEnabled)
    val withProject = AnActionEvent(project)
    action.update(withProject)
    assertTrue(withProject.presentation.isEnabled)
  }

  @Test
  fun `the dialog shows the tab, closes on a connection and reopens where it was left`() {
    val first = openDialog()
    assertEquals("Remote Development", first.title)
    onEdt {
      // These values must come back on the next open.
      first.size = Dimension(900, 700)
      first.location = Point(40, 30)
    }
    onEdt { GatewayUIService.getServiceInstance().connected.fire(Unit) }
    waitFor("the dialog to close") { onEdt { !first.isShowing } }

    val second = openDialog()
    onEdt {
      assertEquals(Dimension(900, 700), second.size)
      assertEquals(Point(40, 30), second.location)
      // Closes the second dialog, so it does not outlive the test.
      GatewayUIService.getServiceInstance().connected.fire(Unit)
    }
  }

  @Test
  fun `reset reaches the dialog's panel while it is open, and the main window's once it is closed`() = withConnectors(TestConnector()) {
    val main = onEdt { Host.createWelcomeScreen() }
    val dialog = openDialog()
    val inDialog = onEdt { dialog.find<TabbedWelcomeScreen>().single() }
    // On the first pass the dialog is open, so reset must reach its screen; after the connected
    // signal closes it, the second pass checks the main window's screen, and the wait there passes
    // at once.
    for (screen in listOf(inDialog, main)) {
      // Opening the connector hides the tab list, which reset must show again.
      onEdt { screen.find<JButton>().first { it.text == "Open Test connector" }.doClick() }
      onEdt { assertFalse(screen.isTabListVisible) }
      GatewayUI.getInstance().reset()
      onEdt { assertTrue(screen.isTabListVisible) }
      onEdt { GatewayUIService.getServiceInstance().connected.fire(Unit) }
      waitFor("the dialog to close") { onEdt { !dialog.isShowing } }
    }
    onEdt { main.dispose() }
  }
}
