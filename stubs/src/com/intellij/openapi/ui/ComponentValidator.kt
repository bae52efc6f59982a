// Stand-in for the host's validation of a component: the last validation's message is kept and
// shown as a red border with the message as tooltip. A validator installed on a text field is
// asked again on each edit.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import java.awt.Color
import java.util.Optional
import java.util.function.Supplier
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.border.Border
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

class ValidationInfo(val message: String, val component: JComponent?)

class ComponentValidator(@Suppress("UNUSED_PARAMETER") parentDisposable: Disposable) {
  companion object {
    @JvmStatic
    fun getInstance(component: JComponent): Optional<ComponentValidator> =
      Optional.ofNullable(component.getClientProperty(ComponentValidator::class.java) as ComponentValidator?)
  }

  private var validator: Supplier<out ValidationInfo?>? = null
  private var component: JComponent? = null
  private var border: Border? = null

  var validationInfo: ValidationInfo? = null
    private set

  fun withValidator(validator: Supplier<out ValidationInfo?>): ComponentValidator = apply { this.validator = validator }

  fun installOn(component: JComponent): ComponentValidator = apply {
    this.component = component
    border = component.border
    component.putClientProperty(ComponentValidator::class.java, this)
    // Known from the start, shown from the first edit on.
    validationInfo = validator?.get()
    if (validator != null && component is JTextComponent) {
      component.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent?) = revalidate()
        override fun removeUpdate(e: DocumentEvent?) = revalidate()
        override fun changedUpdate(e: DocumentEvent?) = revalidate()
      })
    }
  }

  fun revalidate() = updateInfo(validator?.get())

  fun updateInfo(info: ValidationInfo?) {
    validationInfo = info
    val component = component ?: return
    component.border = if (info == null) border else BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED), border)
    component.toolTipText = info?.message
  }
}
