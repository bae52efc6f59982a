package com.jetbrains.gateway.ssh

import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfigManager
import java.io.File

/** The loopback host started by stubs/remote-host/start.sh. */
object RemoteHost {
  val dir = File(System.getProperty("ssh.config.file")).parentFile
  val home = File(dir, "home")
  val httpPort = File(dir, "http.port").readText().trim().toInt()
  val www = File(dir, "www")

  init {
    System.setProperty("products.feed.url", File(dir, "products.feed.url").readText().trim())
  }

  fun credentials(): RemoteCredentials =
    checkNotNull(SshConfigManager.getInstance(null).findConfigById("remote-host")) { "Run stubs/remote-host/start.sh first" }
      .copyToCredentials()

  /** Runs [action] while the login reports [shell] as the user's shell. */
  fun <T> withReportedShell(shell: String, action: () -> T): T = withHomeFile(".reported-shell", shell, action)

  /** Runs [action] while `uname` prints [uname]. */
  fun <T> withReportedUname(uname: String, action: () -> T): T = withHomeFile(".reported-uname", uname, action)

  fun <T> withHomeFile(name: String, text: String, action: () -> T): T {
    val file = File(home, name)
    file.writeText(text + "\n")
    try {
      return action()
    }
    finally {
      file.delete()
    }
  }
}
