/*
 * Asks the user, in a yes/no/cancel dialog that names the running version and the product to
 * deploy, whether to deploy the new version (yes) or keep the already launched host (no); the Int
 * returned is the dialog's answer code.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.GatewayBundle

internal suspend fun checkProjectAlreadyOpenedDialogResult(
  oldHostStatus: UnattendedHostStatus,
  productToDeploy: String
): Int {
  return MessageDialogBuilder.yesNoCancel(
    GatewayBundle.message("projectIsAlreadyOpenedDialog.title"),
    GatewayBundle.message("projectIsAlreadyOpenedDialog.message",
                          oldHostStatus.appVersion,
                          productToDeploy))
    .noText(GatewayBundle.message("projectIsAlreadyOpenedDialog.option.useAlreadyLaunchedVersion"))
    .yesText(GatewayBundle.message("projectIsAlreadyOpenedDialog.option.useNewVersion"))
    .guessWindowAndAsk()
}
