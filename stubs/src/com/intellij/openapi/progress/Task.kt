// Stand-in for the host's tasks: a background task runs on a pooled thread with its own progress
// indicator.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  abstract class Backgroundable(project: Project?, title: String) : Task(project, title) {
    fun queue() {
      application.executeOnPooledThread {
        try {
          run(ProgressIndicator().apply { setText(title) })
        }
        catch (t: Throwable) {
          Logger.getInstance(Task::class.java).error("Task '$title' failed", t)
        }
      }
    }
  }
}
