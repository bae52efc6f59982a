/*
 * Runs RemoteCredentials operations against the loopback SSH host. It covers command execution
 * with exit code, stdout and stderr kept apart, timeouts, shell detection, kept host facts,
 * downloads onto the remote side with retries, content length and local port forwarding.
 * RemoteHost helpers plant files in the shared home that change what the login reports, and
 * because remote and local paths are the same, results are checked with java.io.File.
 */
package com.jetbrains.gateway.ssh

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.File
import java.net.ConnectException
import java.net.SocketException
import java.net.URL
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RemoteCommandsTest {
  private val credentials = RemoteHost.credentials()

  @Test
  fun `execCmd gives the command's own output without the login shell's banner`() {
    val result = RemoteHost.withHomeFile(".bash_profile", "echo login banner; . ~/.profile") {
      // The profile prints a banner at login; the expected result below holds only the command's
      // own stdout.
      credentials.execCmd("echo hello; echo oops >&2; exit 3")
    }
    // Exit code 3, stdout and stderr each come back on their own.
    assertEquals(RemoteCredentialsExecResult(3, "hello\n", "oops\n"), result)
  }

  @Test
  fun `a command past its timeout has no exit code`() {
    // 300 ms cuts off a 5 s sleep, and a null exitCode marks the timeout.
    assertNull(credentials.execCmd("sleep 5", timeoutMs = 300).exitCode)
  }

  @Test
  fun `getShell finds the login shell, and csh is refused`() {
    val shell = credentials.getShell()
    assertEquals(RemoteCredentialsShellType.POSIX, shell.type)
    assertTrue(File(shell.executable).canExecute(), shell.executable)
    // When csh is reported, execCmd throws before running anything.
    RemoteHost.withReportedShell("/bin/csh") {
      assertThrows<UnsupportedShellException> { credentials.execCmd("true") }
    }
  }

  @Test
  fun `homeDir, guessOs, hasTar and tmpDir answer, each asked once`() {
    assertEquals(RemoteHost.home.path, credentials.homeDir)
    assertEquals(DeployTargetOS(DeployTargetOS.OSKind.Linux, DeployTargetOS.OSArch.X86_64), credentials.guessOs)
    assertTrue(credentials.hasTar)
    assertEquals("/tmp", credentials.tmpDir)
    // Another copy of the same credentials gets the kept answer, not what the host says now.
    RemoteHost.withReportedUname("Darwin mac 22.1.0 arm64") {
      assertEquals(DeployTargetOS.OSKind.Linux, RemoteHost.credentials().guessOs.osKind)
    }
  }

  @Test
  fun `downloadFile fetches onto the remote side and tries a failing link three times`() {
    val name = "file-${UUID.randomUUID()}"
    File(RemoteHost.www, name).writeText("payload")
    val target = "${RemoteHost.home}/$name"
    // The target is also a local path, so the download is checked by reading it locally.
    credentials.downloadFile(LifetimeDefinition(), "http://127.0.0.1:${RemoteHost.httpPort}/$name", target, null)
    assertEquals("payload", File(target).readText())

    val missing = "missing-${UUID.randomUUID()}"
    assertThrows<RemoteCommandException> {
      credentials.downloadFile(LifetimeDefinition(), "http://127.0.0.1:${RemoteHost.httpPort}/$missing", target, null)
    }
    // The server's access log counts requests: three GETs for the missing name show the retries.
    // The random name keeps other requests out of the count.
    assertEquals(3, File(RemoteHost.dir, "http.log").readLines().count { "GET /$missing" in it })
  }

  @Test
  fun `getContentLength reads the length the server gives`() {
    // 12,345 zero bytes, so the expected length is exact.
    File(RemoteHost.www, "sized").writeBytes(ByteArray(12345))
    assertEquals(12345L, credentials.getContentLength("http://127.0.0.1:${RemoteHost.httpPort}/sized"))
  }

  @Test
  fun `forwardPort reaches a remote port until its lifetime ends`() {
    File(RemoteHost.www, "forwarded").writeText("through the tunnel")
    val lifetime = LifetimeDefinition()
    // The returned local port leads through the tunnel to the remote HTTP server.
    val localPort = credentials.forwardPort(lifetime, RemoteHost.httpPort, 0)
    assertEquals("through the tunnel", URL("http://127.0.0.1:$localPort/forwarded").readText())
    lifetime.terminate()
    // The tunnel's listening socket is closed by its own thread, a moment later.
    assertThrows<ConnectException> {
      // Polls up to 50 times, 20 ms apart, about one second in all. Other socket errors are
      // ignored while the socket closes, and only a ConnectException ends the loop and passes the
      // assertion.
      repeat(50) {
        try { URL("http://127.0.0.1:$localPort/forwarded").readText() } catch (e: SocketException) { if (e is ConnectException) throw e }
        Thread.sleep(20)
      }
    }
  }
}
