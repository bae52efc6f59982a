// Stand-in for the host's validation of a component: the last validation's message is kept and
// shown in red under the component, in a red border, and as its tooltip. A validator installed on
// a text field is asked again on each edit.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import java.awt.Color
import java.util.Optional
import java.util.function.Supplier
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.border.Border
import javax.swing.border.TitledBorder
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
    component.border = if (info == null) border else BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.RED), info.message, TitledBorder.LEADING, TitledBorder.BELOW_BOTTOM,
                                       null, Color.RED), border)
    component.toolTipText = info?.message
    component.revalidate()
  }
}
