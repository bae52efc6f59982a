// Stand-in for the host's project, and for actions that run while it indexes.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction

interface Project {
  val name: String
}

interface DumbAware

abstract class DumbAwareAction(text: String? = null) : AnAction(text), DumbAware
