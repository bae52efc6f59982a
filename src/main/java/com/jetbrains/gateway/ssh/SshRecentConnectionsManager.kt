package com.jetbrains.gateway.ssh

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.application
import com.jetbrains.gateway.ssh.panels.RecentProjectModel

/**
 * The SSH projects opened lately, one entry per SSH config, newest first; kept across restarts.
 */
@Service
@State(name = "SshRecentConnections")
class SshRecentConnectionsManager : PersistentStateComponent<SshRecentConnectionsManager.RecentsState> {
  companion object {
    fun getInstance(): SshRecentConnectionsManager = application.getService(SshRecentConnectionsManager::class.java)
  }

  class RecentsState(var connections: MutableList<RecentConnectionModel> = mutableListOf())

  private var state = RecentsState()

  override fun getState(): RecentsState = state

  override fun loadState(state: RecentsState) {
    this.state = state
  }

  val recentConnections: List<RecentConnectionModel>
    get() = synchronized(this) { state.connections.toList() }

  /**
   * Puts the project first under its config's entry, which goes first; an older entry of the same
   * project path is replaced.
   */
  fun add(sshConfig: SshConfig, ide: InstalledIde, projectPath: String) = synchronized(this) {
    val connection = state.connections.firstOrNull { it.sshConfigId == sshConfig.id } ?: RecentConnectionModel(sshConfig.id, mutableListOf())
    state.connections.remove(connection)
    state.connections.add(0, connection)
    connection.projects.removeIf { it.projectPath == projectPath }
    connection.projects.add(0, RecentProjectModel(sshConfig.id, projectPath, ide.product.productCode, ide.buildNumber, ide.pathToIde))
  }
}

class RecentConnectionModel(val sshConfigId: String, val projects: MutableList<RecentProjectModel>)
