package com.jetbrains.gateway.ssh

import com.intellij.ssh.config.unified.SshConfig
import java.io.File

/**
 * Opens an ssh session to a config's host in a terminal window, where the host machine has a
 * terminal emulator to run it in.
 */
class TerminalFacade private constructor(private val terminal: File?) {
  companion object {
    private val terminalFacade by lazy {
      val path = System.getenv("PATH").orEmpty().split(File.pathSeparator)
      TerminalFacade(listOf("x-terminal-emulator", "xterm").flatMap { name -> path.map { File(it, name) } }.firstOrNull { it.canExecute() })
    }

    fun getInstance(): TerminalFacade = terminalFacade
  }

  val isTerminalSupported: Boolean get() = terminal != null

  fun showDialog(sshConfig: SshConfig, title: String) {
    val credentials = sshConfig.copyToCredentials()
    ProcessBuilder(checkNotNull(terminal).path, "-T", title, "-e", "ssh", "-F", credentials.configFile.path, credentials.configName).start()
  }
}
