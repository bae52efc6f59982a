/*
 * Shows a dialog listing the suitable projects and returns the one the user picks.
 */
package com.jetbrains.gateway.ssh

import com.intellij.remoteDev.hostStatus.UnattendedHostPerProjectStatus
import com.jetbrains.gateway.ssh.dialogs.ChooseProjectDialogWrapper

fun chooseDesiredProject(suitableProjects: List<UnattendedHostPerProjectStatus>): UnattendedHostPerProjectStatus? {
  val dialog = ChooseProjectDialogWrapper(suitableProjects)
  // If the dialog is cancelled or closed, showAndGet is false and the result is null.
  return if (dialog.showAndGet()) {
    dialog.chosenProject()
  }
  else null
}
