package com.jetbrains.gateway.ssh

import com.intellij.openapi.ui.Messages
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.ssh.util.getDefaultClientLogPath
import com.jetbrains.gateway.waitFor
import java.io.File
import java.util.concurrent.CountDownLatch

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

  /** The parameters of a connection that deploys the served backend archive of [build] for [project]. */
  fun deployParameters(project: String, build: String) = mapOf(
    "type" to "ssh", "ssh" to "remote-host", "projectPath" to project, "deploy" to "true", "downloadMethod" to "CustomizedLink",
    "customDownloadLink" to "http://127.0.0.1:$httpPort/backend-IU-$build.tar.gz", "buildNumber" to build, "productCode" to "IU",
  )

  /** Connects through [GatewayUI], answering questions with [answer]; the dialogs shown on the way. */
  fun connect(parameters: Map<String, String>, answer: Int = Messages.CANCEL): List<String> {
    Messages.shown.clear()
    Messages.testAnswer = { _, _ -> answer }
    val done = CountDownLatch(1)
    GatewayUI.getInstance().connect(parameters) { done.countDown() }
    waitFor("the connection", 90_000) { done.count == 0L || Messages.shown.any { !it.startsWith("Project Is Already Opened") } }
    return Messages.shown.toList()
  }

  /** The log of the thin client of [build]. */
  fun clientLog(build: String) = File(getDefaultClientLogPath(build), "thin-client.log")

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
