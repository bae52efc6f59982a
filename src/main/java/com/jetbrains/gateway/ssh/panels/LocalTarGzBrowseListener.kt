/*
 * Opens a Swing file chooser on each click; only a choice confirmed in the dialog changes the
 * field.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JFileChooser
import javax.swing.filechooser.FileFilter

/**
 * Picks a local .tar.gz archive into the field.
 */
internal class LocalTarGzBrowseListener(private val field: TextFieldWithBrowseButton) : ActionListener {
  override fun actionPerformed(e: ActionEvent?) {
    val chooser = JFileChooser().apply {
      fileFilter = object : FileFilter() {
        // Folders stay listed so the user can walk into them.
        override fun accept(file: java.io.File) = file.isDirectory || file.name.endsWith(".tar.gz")
        override fun getDescription() = "*.tar.gz"
      }
    }
    // Cancelling or closing the dialog leaves the text as it was.
    if (chooser.showOpenDialog(field) == JFileChooser.APPROVE_OPTION) {
      field.text = chooser.selectedFile.path
    }
  }
}
