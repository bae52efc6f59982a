/*
 * Tests the Connect button of joining by link. With an empty field, a click fires no connected
 * signal; with a link in the field, it fires one, and the launched client writes that link to its
 * log.
 */
package com.jetbrains.gateway.cwm

import com.jetbrains.gateway.find
import com.jetbrains.gateway.impl.GatewayUIService
import com.jetbrains.gateway.onEdt
import com.jetbrains.gateway.ssh.util.getDefaultClientLogPath
import com.jetbrains.gateway.waitFor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import host.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import javax.swing.JButton
import javax.swing.JTextField

class JoinByLinkTest {
  @Test
  fun `Connect with a join link starts a client that is served that link, and an empty field starts nothing`() {
    val lifetime = LifetimeDefinition()
    var connections = 0
    GatewayUIService.getServiceInstance().connected.advise(lifetime) { connections++ }
    val screen = onEdt { Host.createWelcomeScreen() }
    val connect = onEdt { screen.find<JButton>().first { it.text == "Connect" } }

    onEdt { connect.doClick() }
    assertEquals(0, connections)

    // A build unique to this run gives a fresh log folder, so an old log can never satisfy the
    // wait.
    val build = "231.${System.nanoTime()}"
    // The build follows "cb=" in the link.
    val link = "tcp://127.0.0.1:5990#jt=abc&cb=$build"
    onEdt {
      screen.find<JTextField>().single().text = link
      connect.doClick()
    }
    assertEquals(1, connections)
    val log = File(getDefaultClientLogPath(build), "thin-client.log")
    // The log is looked up under the default client log path of that build.
    waitFor("the client's log") { log.exists() && log.readText().contains("join link: $link") }
    lifetime.terminate()
    onEdt { screen.dispose() }
  }
}
