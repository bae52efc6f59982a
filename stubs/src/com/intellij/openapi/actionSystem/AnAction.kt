// Stand-in for the host's actions: an action updates its presentation for an event and runs on it.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class Presentation {
  var text: String? = null
  var isEnabled = true
  var isVisible = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) { isEnabled = value; isVisible = value }
}

class AnActionEvent(val project: Project?, val presentation: Presentation = Presentation())

abstract class AnAction(val templateText: String? = null) {
  open fun update(event: AnActionEvent) {}
  abstract fun actionPerformed(event: AnActionEvent)
}

/** Actions in order; a null entry is a separator. */
class DefaultActionGroup {
  private val children = ArrayList<AnAction?>()

  fun add(action: AnAction) {
    children.add(action)
  }

  fun addSeparator() {
    children.add(null)
  }

  fun getChildren(): List<AnAction?> = children
}
