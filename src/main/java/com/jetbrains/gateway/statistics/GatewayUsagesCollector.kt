/*
 * Records user actions and timed activities as lines in the IDE log. Click methods log one line
 * each, and each timed activity is a pair of calls: the start method returns the activity, which
 * the caller must hand back to the matching finish method.
 */
package com.jetbrains.gateway.statistics

import com.intellij.internal.statistic.StructuredIdeActivity
import com.intellij.openapi.diagnostic.Logger

/**
 * Usage statistics of the plug-in: each event is written to the host's log as a usage event.
 */
object GatewayUsagesCollector {
  private val logger = Logger.getInstance(GatewayUsagesCollector::class.java)

  /**
   * For example, log("connect.click", "connector" to "ssh") writes "usage event: connect.click
   * connector=ssh"; a null value prints as "null", and an event without data ends in a space.
   */
  private fun log(event: String, vararg data: Pair<String, Any?>) {
    logger.info("usage event: $event " + data.joinToString(" ") { "${it.first}=${it.second}" })
  }

  /**
   * Logs "<event>.started" and returns the activity that finish needs.
   */
  private fun start(event: String): StructuredIdeActivity = StructuredIdeActivity(event).also { log("$event.started") }

  /**
   * The duration always comes first, followed by the caller's pairs.
   */
  private fun finish(activity: StructuredIdeActivity, vararg data: Pair<String, Any?>) =
    log("${activity.eventId}.finished", "duration_ms" to activity.durationMs, *data)

  fun onConnectLeftClick(connectorId: String) = log("connect.click", "connector" to connectorId)
  fun onDocumentationClick(connectorId: String) = log("documentation.click", "connector" to connectorId)
  fun onUseNewBackendClick(productCode: String) = log("use.new.backend.click", "product" to productCode)
  fun onUseOldBackendClick(productCode: String) = log("use.old.backend.click", "product" to productCode)
  fun onUseDownloadLinkClick() = log("use.download.link.click")
  fun onUploadInstallerClick() = log("upload.installer.click")
  fun onJetbrainsInstallerClick() = log("installer.from.list.click")
  fun onOpenSshTerminalClick() = log("open.ssh.terminal.click")
  /**
   * Its result must be passed to onFullDeployCycleFinished.
   */
  fun onFullDeployCycleStarted() = start("full.deploy.cycle")
  fun onFullDeployCycleFinished(activity: StructuredIdeActivity, productCode: String?, isSuccess: Boolean) =
    finish(activity, "product" to productCode, "success" to isSuccess)
  /**
   * Its result must be passed to onDownloadIdeBackendFinished.
   */
  fun onDownloadIdeBackendStarted() = start("download.ide.backend")
  fun onDownloadIdeBackendFinished(activity: StructuredIdeActivity, productId: String?, isSucceeded: Boolean) =
    finish(activity, "product" to productId, "success" to isSucceeded)
}
