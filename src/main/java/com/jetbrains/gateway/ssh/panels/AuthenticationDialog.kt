/*
 * Shows a dialog that asks for an SSH password or key passphrase and how long to keep it, and on
 * OK writes the secret into the shared SshUiData according to the request kind. Both fields are
 * created in the init block before DialogWrapper.init(), because that call builds the content
 * through createCenterPanel, which places them.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.remote.AuthType
import com.intellij.ssh.ui.SshPasswordPrompt
import com.intellij.ssh.ui.unified.SshUiData
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.jetbrains.gateway.GatewayBundle
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.ListCellRenderer

class AuthenticationDialog(
  val host: String,
  val request: SshPasswordPrompt.Request?,
  private val sshUiData: SshUiData,
) : DialogWrapper(null) {
  enum class SaveOption(val message: String) {
    DONT_SAVE(GatewayBundle.message("ssh.dont.save")),
    SAVE_UNTIL_NEXT_RESTART(GatewayBundle.message("save.until.next.restart")),
    SAVE_PERMANENTLY(GatewayBundle.message("save.permanently"))
  }

  private var passwordField: JBPasswordField
  private var saveOptionComboBox: JComboBox<SaveOption>

  val password: CharArray
    get() = passwordField.password

  /**
   * JComboBox built from an array selects its first element, so DONT_SAVE is the selection until
   * the user changes it.
   */
  private val saveOption
    get() = saveOptionComboBox.model.selectedItem as SaveOption

  init {
    passwordField = JBPasswordField()
    saveOptionComboBox = JComboBox<SaveOption>(SaveOption.values()).apply {
      // Shows the localized message of each option
      renderer = ListCellRenderer { _, value, _, _, _ -> JLabel(value?.message) }
    }

    title = GatewayBundle.message("ssh.authentication")
    setOKButtonText(GatewayBundle.message("ssh.authenticate"))
    init()
  }

  /**
   * Puts the caret in the password field when the dialog opens.
   */
  override fun getPreferredFocusedComponent(): JComponent? = passwordField

  override fun doOKAction() {
    // An empty entry writes nothing into sshUiData, but the dialog still closes through
    // super.doOKAction().
    if (password.isNotEmpty()) {
      // Only SAVE_PERMANENTLY sets the store flag to true; SAVE_UNTIL_NEXT_RESTART still reaches
      // saveAuthDataToPasswordSafe below, but with the flag false.
      val savePassOnlyInMemory = saveOption == SaveOption.SAVE_UNTIL_NEXT_RESTART || saveOption == SaveOption.DONT_SAVE
      // A null request, or any other request type, changes no credentials, yet the save call below
      // still runs unless DONT_SAVE is chosen.
      when (request) {
        is SshPasswordPrompt.Request.Password -> {
          sshUiData.storePassword = !savePassOnlyInMemory
          sshUiData.password = String(password)
          sshUiData.authType = AuthType.PASSWORD
        }
        is SshPasswordPrompt.Request.Key -> {
          sshUiData.storePassphrase = !savePassOnlyInMemory
          sshUiData.passphrase = String(password)
          sshUiData.authType = AuthType.KEY_PAIR
          // The key file comes from the prompt request, so the passphrase is stored together with
          // the key it unlocks.
          sshUiData.privateKeyFile = request.keyFilePath.toString()
        }
        else -> Unit
      }
      if (saveOption != SaveOption.DONT_SAVE) {
        sshUiData.saveAuthDataToPasswordSafe()
      }
    }
    super.doOKAction()
  }

  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        // cell(...).component returns the same instance, so the fields keep pointing at the
        // components placed in the panel.
        passwordField = cell(passwordField).component
      }
      row {
        saveOptionComboBox = cell(saveOptionComboBox).component
      }
    }.apply {
      // JBUI.scale turns 564 logical pixels into the screen's scaled size.
      withMinimumWidth(JBUI.scale(564))
      border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
    }
  }
}
