/*
 * Holds the choices made while setting up an SSH backend deployment and round-trips them through a
 * flat string map. toParameters writes each field as a string, with empty strings for nulls.
 * fromParameters looks up the SSH config by id, rebuilds the IDE info, and creates a fresh command
 * executor on an IO background context before building a new context. The executor is not written
 * to the map, so fromParameters always creates a new one.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.withIOBackgroundContext
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.ssh.util.generateSshConfigName

/**
 * Holds the selection state of the SSH connection setup.
 */
class SshMultistagePanelContext(
  var sshConfig: SshConfig? = null,
  var remoteProjectPath: String? = null,
  var downloadMethod: SshDownloadMethod = SshDownloadMethod.CustomizedLink,
  var customDownloadLink: String? = null,
  var pathToLocalTarGzToUpload: String? = null,
  var remoteCommandsExecutor: SshCommandsExecutor? = null,
  var ide: IdeInfo? = null,
  var downloadLocation: String? = null,
  var deploy: Boolean = true
) {

  /**
   * Throws IllegalStateException when sshConfig is unset; each read calls copyToCredentials again.
   */
  val rawCredentials get() = checkNotNull(sshConfig) { "sshConfig is not set" }.copyToCredentials()

  /** The SSH config of the host the backend is deployed to. */
  val configForDeployedHost get() = checkNotNull(sshConfig) { "sshConfig is not set" }

  /**
   * Null and an empty string both mean no custom install path, matching how toParameters writes a
   * null location as "".
   */
  val useCustomInstallPath get() = !downloadLocation.isNullOrEmpty()

  fun getBuildNumber(): String? = ide?.buildNumber

  /** What the user asked to deploy, e.g. "IU-221.5080.210", as the already-opened dialog names it. */
  fun getIntent(): String = ide?.toString() ?: "UNKNOWN"

  // Converts the context to string parameters; restored by fromParameters.
  fun toParameters(): Map<String, String> {
    // Nulls become "", so after fromParameters the optional string fields come back as "" rather
    // than null; idePath is filled only when ide is an InstalledIde.
    return mapOf(
      "downloadLocation" to (downloadLocation ?: ""),
      "buildNumber" to (ide?.buildNumber ?: ""),
      "productCode" to (ide?.product?.productCode ?: ""),
      "idePath" to ((ide as? InstalledIde)?.pathToIde ?: ""),
      "type" to "ssh",
      "ssh" to (sshConfig?.id ?: ""),
      "projectPath" to (remoteProjectPath ?: ""),
      "downloadMethod" to (downloadMethod.toString()),
      "customDownloadLink" to (customDownloadLink ?: ""),
      "pathToLocalTarGzToUpload" to (pathToLocalTarGzToUpload ?: ""),
      "deploy" to deploy.toString()
    )
  }

  override fun toString(): String {
    return "<Context(projectPath=$remoteProjectPath, downloadMethod=$downloadMethod, customDownloadLink=$customDownloadLink, " +
           "pathToLocalTarGzToUpload=$pathToLocalTarGzToUpload, ssh=${sshConfig?.id}, downloadLocation=$downloadLocation, " +
           "buildNumber=${ide?.buildNumber}, productCode=${ide?.product?.productCode}, " +
           "idePath=${(ide as? InstalledIde)?.pathToIde}" +
           ", deploy=${deploy})>"
  }

  companion object {
    private val LOG = logger<SshMultistagePanelContext>()

    /**
     * Throws if "ssh" is missing or names an unknown config, or if "downloadMethod" is missing or
     * is not an enum constant name.
     */
    suspend fun fromParameters(parameters: Map<String, String>): SshMultistagePanelContext {
      val sshId = checkNotNull(parameters["ssh"]) {
        "Can not find SSH configuration ID in parameters. Ensure `ssh` parameter is specified."
      }

      val sshConfig = SshConfigManager.getInstance(null).findConfigById(sshId)
      if (sshConfig == null) {
        val knownConfigs = SshConfigManager.getInstance(null).configs.joinToString {
          "Id: ${it.id}, name: ${generateSshConfigName(it.host, it.username, it.port)}"
        }
        LOG.warn("SSH configuration ID ${sshId} not found. Known configurations: $knownConfigs")
        // The known configs are logged first so the failure can be matched against what is
        // actually configured; error then throws IllegalStateException.
        error("SSH configuration ID $sshId not found.")
      }

      val buildNumber = parameters["buildNumber"]
      val productCode = parameters["productCode"]
      val pathToIde = parameters["idePath"]
      // ide stays null when either buildNumber or productCode is empty, or when the product code
      // is unknown. For example, product code "IU", build "221.5080.210" and idePath "" give a
      // plain IdeInfo, while a non-empty idePath gives an InstalledIde.
      val ide: IdeInfo? = if (buildNumber.isNullOrEmpty() || productCode.isNullOrEmpty()) {
        null
      } else {
        val product = IntelliJPlatformProduct.fromProductCode(productCode)
        if (product == null) null
        else if (pathToIde.isNullOrEmpty()) IdeInfo(product, buildNumber) else InstalledIde(product, buildNumber, pathToIde)
      }
      // String.toBoolean gives true only for "true", ignoring case, so a missing key yields false
      // rather than the constructor default of true.
      val deploy = parameters["deploy"].toBoolean()

      // Executor creation runs inside withIOBackgroundContext, so the suspending caller waits for
      // it there.
      val executor = withIOBackgroundContext {
        SshCommandsExecutor.create(sshConfig.copyToCredentials())
      }

      return SshMultistagePanelContext(
        sshConfig = sshConfig,
        remoteProjectPath = parameters["projectPath"],
        downloadMethod = SshDownloadMethod.valueOf(parameters["downloadMethod"]!!),
        customDownloadLink = parameters["customDownloadLink"],
        pathToLocalTarGzToUpload = parameters["pathToLocalTarGzToUpload"],
        remoteCommandsExecutor = executor,
        ide = ide,
        downloadLocation = parameters["downloadLocation"],
        deploy = deploy
      )
    }
  }
}
