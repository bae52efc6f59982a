// Stand-in for the host's text fields with a browse button ("...") beside them, and its combo box
// with access to its popup.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.plaf.basic.ComboPopup

open class ComponentWithBrowseButton<T : java.awt.Component>(val childComponent: T) : JPanel(BorderLayout()) {
  val button = JButton("...")

  init {
    add(childComponent, BorderLayout.CENTER)
    add(button, BorderLayout.EAST)
  }

  fun addActionListener(listener: ActionListener) = button.addActionListener(listener)
}

class TextFieldWithBrowseButton : ComponentWithBrowseButton<JTextField>(JTextField()) {
  val textField: JTextField get() = childComponent

  var text: String
    get() = textField.text
    set(value) { textField.text = value }
}

class ComboBox<E>(model: javax.swing.ComboBoxModel<E>) : JComboBox<E>(model) {
  val popup: ComboPopup? get() = ui?.getAccessibleChild(this, 0) as? ComboPopup
}
