/*
 * Checks the Gateway welcome screen's connector list: what the built-in join-by-link entry shows,
 * the order in which GatewayConnector.connectors lists connectors, and a connector's view being
 * swapped in and back out. The nested connectors are TestConnector subclasses told apart by class
 * name, which is what the order test compares. They are handed to withConnectors for the length of
 * a block. Each screen a test builds is disposed at its end.
 */
package com.jetbrains.gateway.welcomeScreen

import com.jetbrains.gateway.TestConnector
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.find
import com.jetbrains.gateway.isShowingIn
import com.jetbrains.gateway.onEdt
import com.jetbrains.gateway.thirdParty.InstallPluginConnectorBase
import com.jetbrains.gateway.withConnectors
import host.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTextField

class GatewayWelcomeTabTest {
  class SshConnector : TestConnector("SSH")
  class SpaceGatewayConnector : TestConnector("Space")
  class LinkedClientProxyingConnector : TestConnector("Proxy")
  class OtherConnector : TestConnector("Other")
  /**
   * available = false makes this the connector the list must drop.
   */
  class HiddenConnector : TestConnector("Hidden", available = false)
  /**
   * Extends InstallPluginConnectorBase so it sorts as an install-plugin connector, and forwards
   * its display members to a TestConnector. Its description and titleAdornment are null.
   */
  class InstallSomething : InstallPluginConnectorBase() {
    private val base = TestConnector("Install")
    override fun getIcon() = base.getIcon()
    override fun getTitle() = base.getTitle()
    override fun getActionText() = base.getActionText()
    override val description: String? get() = null
    override val titleAdornment: javax.swing.JComponent? get() = null
    override fun createView(lifetime: com.jetbrains.rd.util.lifetime.Lifetime) = base.createView(lifetime)
    override fun getDocumentationLink() = base.getDocumentationLink()
  }

  @Test
  fun `the tab lists the join-by-link connector with its header, title, description, field and button`() {
    val screen = onEdt { Host.createWelcomeScreen() }
    onEdt {
      val labels = screen.find<JLabel>().mapNotNull { it.text }
      assertTrue("Remote Development" in labels, labels.toString())
      assertTrue("Join a Session" in labels)
      assertTrue("Connect via Link" in labels)
      assertTrue(labels.any { it.contains("Paste a join link") })
      // Exactly one button may read Connect, and the tab holds a single text field.
      assertEquals(listOf("Connect"), screen.find<JButton>().map { it.text }.filter { it == "Connect" })
      assertEquals(1, screen.find<JTextField>().size)
      screen.dispose()
    }
  }

  @Test
  fun `connectors are sorted by kind and unavailable ones are dropped`() {
    // The registered SSH connector takes the first place.
    withConnectors(OtherConnector(), InstallSomething(), HiddenConnector(), LinkedClientProxyingConnector(), SpaceGatewayConnector()) {
      // Expected order: SSH, Space, other connectors, the link proxy, install-plugin connectors,
      // then CodeWithMeConnector. HiddenConnector must not appear.
      assertEquals(listOf("SshConnector", "SpaceGatewayConnector", "OtherConnector", "LinkedClientProxyingConnector",
                          "InstallSomething", "CodeWithMeConnector"),
                   GatewayConnector.connectors.map { it.javaClass.simpleName })
    }
  }

  @Test
  fun `a connector's button swaps in its view and reset brings the list back`() {
    withConnectors(SshConnector()) {
      val screen = onEdt { Host.createWelcomeScreen() }
      // Clicking the button TestConnector gives the SSH connector must show the connector's view
      // label and hide both the join entry and the tab list.
      onEdt { screen.find<JButton>().first { it.text == "Open SSH" }.doClick() }
      onEdt {
        assertTrue(screen.find<JLabel>().any { it.text == "view of SSH" && it.isShowingIn(screen) })
        assertFalse(screen.find<JLabel>().any { it.text == "Join a Session" })
        assertFalse(screen.isTabListVisible)
      }
      // reset() must undo the swap, bringing back the join entry and the tab list and removing the
      // view.
      GatewayUI.getInstance().reset()
      onEdt {
        assertTrue(screen.find<JLabel>().any { it.text == "Join a Session" })
        assertFalse(screen.find<JLabel>().any { it.text == "view of SSH" })
        assertTrue(screen.isTabListVisible)
        screen.dispose()
      }
    }
  }
}
