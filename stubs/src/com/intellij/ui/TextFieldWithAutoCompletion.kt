// Stand-in for the host's completion text field: while the user types, it asks its completion cache
// (off the event thread) for the items of the typed folder that start with what is typed and lists
// them in a popup; picking one puts it into the field.
package com.intellij.ui

import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.ui.components.JBTextField
import com.intellij.util.application
import com.intellij.util.textCompletion.TextCompletionCache
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.event.DocumentEvent

class TextFieldWithAutoCompletion<T>(private val cache: TextCompletionCache<T>) : JPanel(BorderLayout()) {
  /** The field's text as the editor's document, which tells its listeners of each edit. */
  inner class Document {
    fun addDocumentListener(listener: DocumentListener) {
      textField.document.addDocumentListener(object : javax.swing.event.DocumentListener {
        override fun insertUpdate(e: DocumentEvent?) = listener.documentChanged(com.intellij.openapi.editor.event.DocumentEvent())
        override fun removeUpdate(e: DocumentEvent?) = listener.documentChanged(com.intellij.openapi.editor.event.DocumentEvent())
        override fun changedUpdate(e: DocumentEvent?) {}
      })
    }
  }

  val textField = JBTextField()
  val document = Document()
  private val items = JList<String>()
  private val popup = JPopupMenu().apply { add(JScrollPane(items)); isFocusable = false }
  private var picking = false

  var text: String
    get() = textField.text
    set(value) { textField.text = value }

  init {
    add(textField, BorderLayout.CENTER)
    isOpaque = false
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: com.intellij.openapi.editor.event.DocumentEvent) {
        if (!picking && isShowing) complete(text)
      }
    })
    items.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val picked = items.selectedValue ?: return
        picking = true
        text = picked
        picking = false
        popup.isVisible = false
      }
    })
  }

  private fun complete(prefix: String) = application.executeOnPooledThread {
    // The cache is built for the folder typed so far and completes the name after it.
    // One completion at a time, so another edit's update cannot come between this update and its items.
    val found = synchronized(cache) {
      cache.updateCache(prefix.substringBeforeLast('/'), null)
      cache.getItems(prefix, null).map { it.toString() }.filter { it.startsWith(prefix) && it != prefix }
    }
    application.invokeLater {
      if (text != prefix) return@invokeLater
      items.setListData(found.toTypedArray())
      items.visibleRowCount = minOf(10, found.size)
      if (found.isEmpty()) popup.isVisible = false else if (isShowing) popup.show(this, 0, height)
      textField.requestFocusInWindow()
    }
  }
}

class TextFieldWithAutoCompletionWithBrowseButton(
  @Suppress("UNUSED_PARAMETER") project: Project?,
  cache: TextCompletionCache<String>,
  @Suppress("UNUSED_PARAMETER") prefixMatchesOnly: Boolean,
  @Suppress("UNUSED_PARAMETER") showCompletionHint: Boolean,
  @Suppress("UNUSED_PARAMETER") forceAutoPopup: Boolean,
  @Suppress("UNUSED_PARAMETER") showHint: Boolean,
) : ComponentWithBrowseButton<TextFieldWithAutoCompletion<String>>(TextFieldWithAutoCompletion(cache)) {
  var text: String
    get() = childComponent.text
    set(value) { childComponent.text = value }
}
