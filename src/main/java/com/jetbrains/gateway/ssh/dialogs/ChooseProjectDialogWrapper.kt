/*
 * Offers the given backend project statuses in a single-selection list, with the first
 * preselected, and returns the selected one.
 */
package com.jetbrains.gateway.ssh.dialogs

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.remoteDev.hostStatus.UnattendedHostPerProjectStatus
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

/**
 * Lets the user pick one of several backend projects that match the requested path.
 */
class ChooseProjectDialogWrapper(projects: List<UnattendedHostPerProjectStatus>) : DialogWrapper(null) {
  /**
   * This property is set before the init block runs, so the list exists when init() asks for the
   * center panel.
   */
  private val list = JList(projects.toTypedArray()).apply {
    selectionMode = ListSelectionModel.SINGLE_SELECTION
    selectedIndex = 0
  }

  init {
    title = "Choose Project"
    init()
  }

  override fun createCenterPanel(): JComponent = JScrollPane(list)

  fun chosenProject(): UnattendedHostPerProjectStatus? = list.selectedValue
}
