/*
 * Drives the SSH connector's wizard inside the host's welcome screen, shown in a real JFrame,
 * against a local sshd described by the config file named in the ssh.config.file system property.
 * JUnit creates a new instance per test, so each test gets its own frame and its own random
 * project folder. close() disposes the frame, restores the property (which one test points at a
 * generated config), clears Messages.testAnswer and kills any backend serving the project.
 * Components are found by their visible text and type, so renaming a button or changing a combo's
 * item type breaks these tests. The flows covered are the tab list, key passphrases and connection
 * errors, the authentication dialog's save options, and the project step through to deploying an
 * IDE.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.Messages
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.ui.SshPasswordPrompt
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.util.application
import com.jetbrains.gateway.descendants
import com.jetbrains.gateway.find
import com.jetbrains.gateway.isShowingIn
import com.jetbrains.gateway.onEdt
import com.jetbrains.gateway.ssh.IdeStatus
import com.jetbrains.gateway.ssh.RemoteHost
import com.jetbrains.gateway.ssh.SshCommandsExecutor
import com.jetbrains.gateway.ssh.SshRecentConnectionsManager
import com.jetbrains.gateway.waitFor
import com.jetbrains.gateway.welcomeScreen.MultistagePanelContainer
import host.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Window
import java.io.File
import java.util.UUID
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPasswordField

/** The SSH connector's wizard in the started host, against the loopback sshd. */
class SshWizardTest {
  /**
   * Read once per instance so that close() can put the original value back.
   */
  private val sshConfigFile = System.getProperty("ssh.config.file")
  private val frame = onEdt { JFrame().apply { contentPane.add(Host.createWelcomeScreen()); setSize(1000, 700); isVisible = true } }
  /**
   * Component 0 is what createWelcomeScreen returned, since it is the only thing added to the
   * content pane.
   */
  private val screen get() = frame.contentPane.getComponent(0) as java.awt.Container
  private val project = File(RemoteHost.home, "projects/w-${UUID.randomUUID()}").apply { mkdirs() }.path

  @AfterEach
  fun close() {
    onEdt { frame.dispose() }
    System.setProperty("ssh.config.file", sshConfigFile)
    Messages.testAnswer = null
    val executor = SshCommandsExecutor.create(RemoteHost.credentials())
    // Paths are compared with trailing slashes trimmed, so a reported path ending in / still
    // matches. Every matching backend is killed, not just one.
    executor.getOpenedProjects().filter { it.projects!!.any { p -> p.projectPath.trimEnd('/') == project } }
      .forEach { executor.killHostIde(it.idePath, project) }
  }

  /**
   * Only showing buttons count; if several share the text, the first in search order is clicked,
   * and if none is found, first throws.
   */
  private fun click(text: String) = onEdt { frame.find<JButton>().first { it.text == text && it.isShowing }.doClick() }

  /**
   * single() fails the test if the frame holds no wizard or more than one.
   */
  private fun wizard() = frame.find<MultistagePanelContainer<*>>().single()

  /** Opens the SSH wizard and passes its first step with the config [id]. */
  private fun openWizardAndCheck(id: String) {
    click("New Connection")
    selectConfig(id)
    click("Check Connection and Continue")
  }

  private fun selectConfig(id: String) = onEdt {
    val configs = frame.find<JComboBox<*>>().single()
    // The combo's model holds SshConfig entries. The entry whose id matches is selected, and
    // single throws if that id is absent or repeated.
    configs.selectedItem = (0 until configs.model.size).map { configs.model.getElementAt(it) as SshConfig }.single { it.id == id }
  }

  @Test
  fun `the tab lists SSH first, its button swaps in the wizard, and Back brings the list back`() {
    onEdt {
      val labels = frame.find<JLabel>().map { it.text }
      // indexOf gives -1 for a missing label. The range check therefore fails when SSH Connection
      // is missing, and also when Connect via Link is missing or comes first.
      assertTrue(labels.indexOf("SSH Connection") in 0 until labels.indexOf("Connect via Link"), labels.toString())
    }
    click("New Connection")
    onEdt {
      assertTrue(wizard().isShowingIn(frame))
      assertFalse(frame.find<JLabel>().any { it.text == "Connect via Link" })
      assertFalse((screen as com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen).isTabListVisible)
    }
    click("Back")
    onEdt {
      assertTrue(frame.find<JLabel>().any { it.text == "Connect via Link" })
      assertTrue((screen as com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen).isTabListVisible)
    }
  }

  @Test
  fun `a key passphrase is asked in the authentication dialog and a wrong host shows the connection error`() {
    val dir = File(RemoteHost.dir, "passphrase").apply { mkdirs() }
    val key = File(dir, "id_rsa").apply { delete(); File(dir, "id_rsa.pub").delete() }
    // Generates a fresh PEM RSA key protected by the passphrase secret. The old pair is deleted
    // first because ssh-keygen asks before overwriting an existing file.
    ProcessBuilder("ssh-keygen", "-q", "-m", "PEM", "-t", "rsa", "-b", "2048", "-N", "secret", "-f", key.path).start().waitFor()
    // Appending the public key to authorized_keys under RemoteHost.dir lets the sshd accept the
    // new key. Repeated runs keep appending.
    File(RemoteHost.dir, "authorized_keys").appendText(File(dir, "id_rsa.pub").readText())
    val config = File(dir, "ssh_config")
    // The generated config copies the base one and renames its remote-host entry to
    // with-passphrase. It also points every IdentityFile line at the new key and adds wrong-host
    // on port 1 of the loopback address.
    config.writeText(File(sshConfigFile).readText().replace("Host remote-host", "Host with-passphrase")
                       .replace(Regex("IdentityFile .*"), "IdentityFile ${key.path}") +
                     "Host wrong-host\n  HostName 127.0.0.1\n  Port 1\n")
    // Points the property at the generated config for this test only; close() restores it.
    System.setProperty("ssh.config.file", config.path)

    openWizardAndCheck("with-passphrase")
    val dialog = dialogTitled("SSH Authentication")
    onEdt {
      dialog.find<JPasswordField>().single().text = "secret"
      dialog.find<JComboBox<*>>().single().selectedItem = AuthenticationDialog.SaveOption.SAVE_UNTIL_NEXT_RESTART
      dialog.find<JButton>().first { it.text == "Authenticate" }.doClick()
    }
    waitFor("the project step") { onEdt { frame.find<JButton>().any { it.text == "Download IDE and Connect" } } }

    click("Back")
    waitFor("the first step") { onEdt { frame.find<JButton>().any { it.text == "Check Connection and Continue" } } }
    // From here on, any Messages dialog is answered YES, so the connection error cannot block the
    // test; close() resets this.
    Messages.testAnswer = { _, _ -> Messages.YES }
    selectConfig("wrong-host")
    click("Check Connection and Continue")
    // Waits until Messages.shown holds a text starting with SSH Connection Failed.
    waitFor("the error") { Messages.shown.any { it.startsWith("SSH Connection Failed") } }
    // After the error, the wizard must still be on its first step.
    onEdt { assertTrue(frame.find<JButton>().any { it.text == "Check Connection and Continue" }) }
  }

  @Test
  fun `each save option of the authentication dialog does what it says`() {
    for (option in AuthenticationDialog.SaveOption.values()) {
      // Data is loaded under a key built from the option's name, so each pass starts from its own
      // entry.
      val data = com.intellij.ssh.ui.unified.SshUiData.load("save-${option.name}")
      // The prompt runs on a pooled thread, and its result is read with get() only after the
      // dialog is answered. This leaves the test thread free to find and fill the dialog.
      val answer = application.executeOnPooledThread<Boolean> {
        application.getService(SshPasswordPrompt::class.java).prompt("host", SshPasswordPrompt.Request.Password, data)
      }
      val dialog = dialogTitled("SSH Authentication")
      onEdt {
        dialog.find<JPasswordField>().single().text = "pw"
        dialog.find<JComboBox<*>>().single().selectedItem = option
        dialog.find<JButton>().first { it.text == "Authenticate" }.doClick()
      }
      assertTrue(answer.get())
      assertEquals("pw", data.password)
      // Only SAVE_PERMANENTLY may set storePassword.
      assertEquals(option == AuthenticationDialog.SaveOption.SAVE_PERMANENTLY, data.storePassword)
      // Every option except DONT_SAVE must make a second load with the same key return this very
      // object. That is how keeping the data for the session is checked.
      assertEquals(option != AuthenticationDialog.SaveOption.DONT_SAVE,
                   com.intellij.ssh.ui.unified.SshUiData.load("save-${option.name}") === data, option.name)
    }
  }

  @Test
  fun `the project step checks and completes paths, lists IDEs, deploys on Next and records the connection`() {
    // So that the feed offers the served builds for download.
    val served = { build: String -> File(RemoteHost.www, "backend-IU-$build.tar.gz").isFile }
    // Removing the installed copies of every served build leaves those builds uninstalled. The IDE
    // pick below needs that, and it lets the last check see the chosen build become
    // ALREADY_INSTALLED.
    SshCommandsExecutor.create(RemoteHost.credentials()).let { executor ->
      executor.installedIDEs.filter { served(it.buildNumber) }.forEach { executor.removePathOnRemote(it.pathToIde) }
    }
    openWizardAndCheck("remote-host")
    waitFor("the project step") { onEdt { frame.find<JButton>().any { it.text == "Download IDE and Connect" } } }
    val field = onEdt { frame.find<TextFieldWithAutoCompletion<*>>().first() }
    // Three invalid paths, each paired with a fragment of the validation message it must raise: an
    // empty path, a relative path, and an absolute path under the project that does not exist.
    for ((path, message) in listOf("" to "Specify the path", "rel" to "start with / or ~", "$project/missing" to "does not exist")) {
      onEdt { field.text = path }
      click("Download IDE and Connect")
      // The message is read from the ComponentValidator on the field. Missing validation info
      // reads as empty, which keeps the wait going.
      waitFor("'$message'") { onEdt { ComponentValidator.getInstance(field).get().validationInfo?.message.orEmpty().contains(message) } }
    }
    onEdt { field.text = "${RemoteHost.home.path}/proj" }
    waitFor("completion", 30_000) {
      // Typing a prefix under the remote home must open a list, in any window, that holds
      // projects/ with its trailing slash.
      onEdt { Window.getWindows().flatMap { it.descendants() }.filterIsInstance<JList<*>>().any { l -> l.isShowing && (0 until l.model.size).any { l.model.getElementAt(it) == "${RemoteHost.home.path}/projects/" } } }
    }
    // The IDE combo is told apart from the other combos by the type of its first item.
    val ides = onEdt { frame.find<JComboBox<*>>().single { it.model.size > 0 && it.model.getElementAt(0) is com.jetbrains.gateway.ssh.IdeWithStatus } }
    waitFor("the IDE list") { onEdt { (0 until ides.model.size).any { (ides.model.getElementAt(it) as com.jetbrains.gateway.ssh.IdeWithStatus).status == IdeStatus.DOWNLOAD } } }
    val chosen = onEdt {
      // Sets the project path and selects a served IU build with status DOWNLOAD in one block;
      // first throws if no such build is offered.
      field.text = project
      (0 until ides.model.size).map { ides.model.getElementAt(it) as com.jetbrains.gateway.ssh.IdeWithStatus }.first { it.status == IdeStatus.DOWNLOAD && it.product.productCode == "IU" && served(it.buildNumber) }
        .also { ides.selectedItem = it }
    }
    click("Download IDE and Connect")
    // Deploying ends with the welcome screen back on its list, where the SSH Connections label
    // shows. The recorded connection must then hold the project at the chosen build.
    waitFor("the connection and the list", 90_000) { onEdt { frame.find<JLabel>().any { it.text == "SSH Connections" && it.isShowing } } }
    assertTrue(SshRecentConnectionsManager.getInstance().recentConnections.flatMap { it.projects }.any { it.projectPath.trimEnd('/') == project && it.buildNumber == chosen.buildNumber })

    // A second pass through the wizard must list the chosen build as ALREADY_INSTALLED, since the
    // earlier Next downloaded it to the remote.
    openWizardAndCheck("remote-host")
    waitFor("the installed IDE in the list") {
      onEdt { frame.find<JComboBox<*>>().any { c -> (0 until c.model.size).map { c.model.getElementAt(it) }.any { it is com.jetbrains.gateway.ssh.IdeWithStatus && it.buildNumber == chosen.buildNumber && it.status == IdeStatus.ALREADY_INSTALLED } } }
    }
  }

  private fun dialogTitled(title: String): JDialog {
    var dialog: JDialog? = null
    // The var carries the last dialog found out of the condition lambda. The !! relies on waitFor
    // returning only after the condition has returned true, which happens only with a non-null
    // dialog.
    waitFor("the dialog '$title'", 30_000) {
      dialog = onEdt { Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == title } }
      dialog != null
    }
    return dialog!!
  }
}
