// Stand-in for the host SSH library's remote file chooser: lists one remote folder at a time over
// SFTP; a double click opens a folder, OK gives the selected entry (or the folder shown).
package com.intellij.ssh.ui.sftpBrowser

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ssh.SftpChannel
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

class SftpBrowserDialog(
  private val channel: SftpChannel,
  title: String?,
  private val foldersOnly: Boolean,
  @Suppress("UNUSED_PARAMETER") project: Project?,
  startPath: String,
) : DialogWrapper(null) {
  private var folder = startPath
  private val folderLabel = JLabel(folder)
  private val entries = JList<String>()

  val result: String
    get() = entries.selectedValue?.takeIf { it != ".." }?.let { "${folder.trimEnd('/')}/${it.trimEnd('/')}" } ?: folder

  init {
    this.title = title ?: "Choose Remote Path"
    entries.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val entry = entries.selectedValue ?: return
        if (e.clickCount == 2 && entry.endsWith("/") || entry == "..") open(if (entry == "..") folder.substringBeforeLast('/').ifEmpty { "/" } else result)
      }
    })
    open(folder)
    init()
  }

  private fun open(path: String) {
    folder = path
    folderLabel.text = path
    val listed = channel.list(path).filter { !foldersOnly || it.endsWith("/") }.sorted()
    entries.setListData((listOf("..") + listed).toTypedArray())
  }

  override fun createCenterPanel(): JComponent = JPanel(BorderLayout()).apply {
    add(folderLabel, BorderLayout.NORTH)
    add(JScrollPane(entries), BorderLayout.CENTER)
    preferredSize = Dimension(450, 350)
  }
}
