/*
 * Drives LocateRemoteProjectPanel in Swing. One test checks that leaving is refused until the IDE
 * list has loaded and that the combo box model changes only on the event dispatch thread. The
 * other test shows the panel in a frame inside a MultistagePanelContainer, picks options from the
 * help link's popup menu, presses the forward button and checks what reached the
 * SshMultistagePanelContext. Calls that touch components run through onEdt, and the panel's
 * disposable is disposed after each test.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.util.Disposer
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.*
import com.jetbrains.gateway.ssh.*
import com.jetbrains.gateway.welcomeScreen.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Window
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit.SECONDS
import javax.swing.*
import javax.swing.event.*

class LocateRemoteProjectPanelTest {
  // A fresh project directory per test, so nothing here depends on earlier runs.
  private val project = File(RemoteHost.home, "projects/l-${UUID.randomUUID()}").apply { mkdirs() }.path
  private val context = SshMultistagePanelContext(sshConfig = SshConfigManager.getInstance(null).findConfigById("remote-host"),
                                                  remoteCommandsExecutor = SshCommandsExecutor.create(RemoteHost.credentials()))
  private val panel = LocateRemoteProjectPanel()

  @AfterEach
  fun dispose() = Disposer.dispose(panel.disposable)

  @Test
  fun `Next is refused until the IDE list is loaded, which reaches the list on the event thread`() {
    // Records whether each model event arrived on the EDT; the set ends as {true} only if every
    // event did.
    val threads = CopyOnWriteArraySet<Boolean>()
    panel.comboBoxModel.addListDataListener(object : ListDataListener {
      override fun intervalAdded(e: ListDataEvent) { threads += SwingUtilities.isEventDispatchThread() }
      override fun intervalRemoved(e: ListDataEvent) { threads += SwingUtilities.isEventDispatchThread() }
      override fun contentsChanged(e: ListDataEvent) { threads += SwingUtilities.isEventDispatchThread() }
    })
    onEdt { panel.onEnter(context, true); panel.projectPathTextField.text = project }
    // Called before getComponent, leaving is refused because no IDE list has loaded yet.
    assertFalse(runBlocking { panel.onGoingToLeave(context, true) })
    onEdt { panel.getComponent(context) }
    // Polls from the test thread through runBlocking for up to 30 s.
    waitFor("Next to be accepted", 30_000) { runBlocking { panel.onGoingToLeave(context, true) } }
    assertEquals(setOf(true), threads)
  }

  @Test
  fun `the other options switch to a link, a local archive and a custom install path, each reaching the context`() {
    // Released by onMultistagePanelDone; next waits on it after each forward press.
    val done = Semaphore(0)
    val frame = onEdt {
      val container = MultistagePanelContainer(listOf(panel), context, object : MultistagePanelDelegate<SshMultistagePanelContext> {
        override fun onMultistagePanelDone(context: SshMultistagePanelContext) = done.release()
        override fun onMultistagePanelBack(context: SshMultistagePanelContext) {}
      })
      // The frame has to be visible, since the lookups below need showing components.
      JFrame().apply { contentPane.add(container); setSize(1000, 700); isVisible = true }
    }
    fun choose(option: String) = onEdt {
      // The option popup opens from the help pane's hyperlink with href other, so that event is
      // fired directly.
      val help = frame.find<JEditorPane>().single { it.text.contains("href=\"other\"") }
      help.fireHyperlinkUpdate(HyperlinkEvent(help, HyperlinkEvent.EventType.ACTIVATED, null, "other"))
      // Menu items are searched in every window, since the popup may sit in its own; only the
      // showing item with the bundle text is taken.
      val item = Window.getWindows().flatMap { it.descendants() }.filterIsInstance<JMenuItem>().single { it.isShowing && it.text == GatewayBundle.message(option) }
      item.doClick()
      (item.parent as JPopupMenu).isVisible = false
    }
    fun next(vararg fields: JComponent) {
      // Waits until the switched option's fields are on screen.
      waitFor("the fields") { onEdt { fields.all { it.isShowing } } }
      onEdt { frame.find<JButton>().single { it.text == panel.forwardButtonText() }.doClick() }
      // Fails unless the container reports done within 30 s.
      assertTrue(done.tryAcquire(30, SECONDS))
    }
    try {
      val link = "http://127.0.0.1:${RemoteHost.httpPort}/backend-IU-221.6008.13.tar.gz"
      choose("ssh.use.download.link")
      onEdt { panel.projectPathTextField.text = project; panel.downloadLinkTextField.text = link }
      next(panel.downloadLinkTextField)
      // downloadLocation stays null because no custom install path was chosen.
      assertEquals(listOf(SshDownloadMethod.CustomizedLink, link, project, null),
                   context.run { listOf(downloadMethod, customDownloadLink, remoteProjectPath, downloadLocation) })

      val archive = File(RemoteHost.www, "backend-IU-221.6008.13.tar.gz").path
      val installPath = File(RemoteHost.home, "ides-${UUID.randomUUID()}").apply { mkdirs() }.path
      choose("ssh.upload.installer")
      // Chosen after the upload option, so both fields show at once.
      choose("ssh.customize.install.path")
      onEdt { panel.localTarGzTextField.text = archive; panel.installPathTextField.text = installPath }
      next(panel.localTarGzTextField, panel.installPathTextField)
      assertEquals(listOf(SshDownloadMethod.SftpUpload, archive, installPath),
                   context.run { listOf(downloadMethod, pathToLocalTarGzToUpload, downloadLocation) })
    }
    finally {
      // The frame is disposed on the EDT even when an assertion fails.
      onEdt { frame.dispose() }
    }
  }
}
