/*
 * Checks how RemoteCredentials builds a shell command line and reads OS and arch from uname.
 * RemoteHost makes the loopback login report a chosen shell or uname string for the length of a
 * block.
 */
package com.jetbrains.gateway.ssh

import com.jetbrains.gateway.ssh.DeployTargetOS.OSArch
import com.jetbrains.gateway.ssh.DeployTargetOS.OSKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RemoteCommandRulesTest {
  private val credentials = RemoteHost.credentials()

  @Test
  fun `POSIX commands are wrapped in the quote they do not hold`() {
    val shell = credentials.getShell().executable
    // With true, a marker printf is put before the command; the command holds no quotes, so it
    // goes in double quotes.
    assertEquals("$shell -lc \"printf REMOTE_EXEC_OUTPUT_MARKER_; cd /x && ls\"", credentials.getShellAgnosticCommandline("cd /x && ls", true))
    // The outer quote is the kind the command lacks: inner single quotes get outer double quotes,
    // and the reverse.
    assertEquals("$shell -lc \"echo 'a b'\"", credentials.getShellAgnosticCommandline("echo 'a b'", false))
    assertEquals("$shell -lc 'echo \"a b\"'", credentials.getShellAgnosticCommandline("echo \"a b\"", false))
  }

  @Test
  fun `fish gets and instead of double ampersands`() {
    RemoteHost.withReportedShell("/usr/bin/fish") {
      // Each && becomes "; and".
      assertEquals("/usr/bin/fish -lc \"cd /x; and ls; and pwd\"", credentials.getShellAgnosticCommandline("cd /x && ls && pwd", false))
    }
  }

  @Test
  fun `a command holding both quotes is refused`() {
    // A command holding both kinds of quote has no quote left to wrap it in.
    assertThrows<IllegalStateException> { credentials.getShellAgnosticCommandline("echo \"a\" 'b'", false) }
  }

  @Test
  fun `uname strings give OS and arch`() {
    // armv7l maps to Arm, arm64 and aarch64 to Aarch64, and an unrecognised kernel such as FreeBSD
    // to Unknown for both kind and arch.
    val cases = mapOf(
      "Linux box 5.15.0 #1 SMP x86_64 GNU/Linux" to DeployTargetOS(OSKind.Linux, OSArch.X86_64),
      "Linux box 5.15.0 #1 SMP aarch64 GNU/Linux" to DeployTargetOS(OSKind.Linux, OSArch.Aarch64),
      "Linux pi 5.10.0 armv7l GNU/Linux" to DeployTargetOS(OSKind.Linux, OSArch.Arm),
      "Darwin mac 22.1.0 Darwin Kernel Version 22.1.0 arm64" to DeployTargetOS(OSKind.MacOs, OSArch.Aarch64),
      "MINGW64_NT-10.0-19044 pc 3.3.6 x86_64 Msys" to DeployTargetOS(OSKind.Windows, OSArch.X86_64),
      "FreeBSD box 13.1-RELEASE amd64" to DeployTargetOS(OSKind.Unknown, OSArch.Unknown),
    )
    for ((uname, expected) in cases) {
      // guessOs is kept per credentials, so each string is asked with credentials of its own.
      val fresh = credentials.copy(host = uname)
      // The uname string is the failure message, so a failing case names itself.
      assertEquals(expected, RemoteHost.withReportedUname(uname) { fresh.guessOs }, uname)
    }
  }
}
