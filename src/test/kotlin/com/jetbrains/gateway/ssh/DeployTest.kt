package com.jetbrains.gateway.ssh

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.ui.Messages
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DeployTest {
  private val executor = SshCommandsExecutor.create(RemoteHost.credentials())
  private val project = File(RemoteHost.home, "projects/p-${UUID.randomUUID()}").apply { mkdirs() }.path

  private fun archive(build: String) = "http://127.0.0.1:${RemoteHost.httpPort}/backend-IU-$build.tar.gz"

  private fun parameters(build: String, vararg extra: Pair<String, String>) = mapOf(
    "type" to "ssh", "ssh" to "remote-host", "projectPath" to project, "deploy" to "true",
    "downloadMethod" to "CustomizedLink", "customDownloadLink" to archive(build), "buildNumber" to build, "productCode" to "IU",
  ) + extra

  /** Connects and waits for it; the failure dialogs it showed, if any. */
  private fun connect(parameters: Map<String, String>): List<String> {
    Messages.shown.clear()
    val done = CountDownLatch(1)
    GatewayUI.getInstance().connect(parameters) { done.countDown() }
    waitFor("the connection", 90_000) { done.count == 0L || Messages.shown.isNotEmpty() }
    return Messages.shown.toList()
  }

  private fun clientLog(build: String) = File(PathManager.getDefaultLogPathFor("JetBrainsClient$build"), "thin-client.log")

  @AfterEach
  fun stopBackends() {
    Messages.testAnswer = null
    executor.getOpenedProjects().filter { it.projects!!.any { p -> p.projectPath == project } }
      .forEach { executor.killHostIde(it.idePath, project) }
  }

  @Test
  fun `connect deploys the backend, starts it and launches a client that reaches it`() {
    Messages.testAnswer = { _, _ -> Messages.CANCEL }
    assertEquals(emptyList<String>(), connect(parameters("221.6008.13")))
    val status = executor.getOpenedProjects().single { it.projects!!.any { p -> p.projectPath == project } }
    assertTrue(status.idePath.startsWith(getDefaultRemoteIdePathForTest()), status.idePath)
    waitFor("the client to reach the backend") { clientLog("221.6008.13").readText().contains("serving $project") }
  }

  private fun getDefaultRemoteIdePathForTest() = "${executor.homeDir}/.cache/JetBrains/RemoteDev/dist/"
}
