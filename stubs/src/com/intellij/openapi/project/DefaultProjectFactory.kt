// Stand-in for the host's default project, the one used where no project is open.
package com.intellij.openapi.project

class DefaultProjectFactory private constructor() {
  companion object {
    private val instance = DefaultProjectFactory()

    @JvmStatic
    fun getInstance(): DefaultProjectFactory = instance
  }

  val defaultProject: Project = object : Project {
    override val name = "Default"
  }
}
