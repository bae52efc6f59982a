// Stand-in for the host's status of a remote IDE backend: the JSON that the backend's
// `remote-dev-server.sh status <project>` prints, read and written with Gson.
package com.intellij.remoteDev.hostStatus

import com.google.gson.Gson

data class UnattendedHostPerProjectStatus(
  val projectPath: String,
  val joinLink: String,
)

data class UnattendedHostStatus(
  val appPid: Long,
  /** Product code and build, e.g. "IU-221.5080.210". */
  val appVersion: String,
  val runtimeVersion: String,
  val unattendedMode: Boolean,
  val idePath: String,
  val clientBuild: String?,
  val customizationSafePlatformCode: String?,
  val projects: List<UnattendedHostPerProjectStatus>?,
) {
  /** The join link of the status's first project, or "" without one. */
  val joinLink: String get() = projects?.firstOrNull()?.joinLink ?: ""

  fun toJson(): String = gson.toJson(this)

  companion object {
    private val gson = Gson()

    fun fromJson(json: String): UnattendedHostStatus = gson.fromJson(json, UnattendedHostStatus::class.java)
  }
}
