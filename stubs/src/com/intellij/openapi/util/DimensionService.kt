// Stand-in for the host's store of window sizes and places, kept in memory for the session.
package com.intellij.openapi.util

import com.intellij.openapi.project.Project
import java.awt.Dimension
import java.awt.Point

class DimensionService private constructor() {
  private val sizes = HashMap<String, Dimension>()
  private val locations = HashMap<String, Point>()

  /**
   * Only the project name sets entries apart; the host also keys sizes and places by the screen
   * setup.
   */
  private fun key(key: String, project: Project?) = if (project == null) key else "$key@${project.name}"

  fun getSize(key: String, project: Project?): Dimension? = sizes[key(key, project)]?.let { Dimension(it) }
  fun setSize(key: String, size: Dimension, project: Project?) { sizes[key(key, project)] = Dimension(size) }
  fun getLocation(key: String, project: Project?): Point? = locations[key(key, project)]?.let { Point(it) }
  fun setLocation(key: String, location: Point, project: Project?) { locations[key(key, project)] = Point(location) }

  companion object {
    private val instance = DimensionService()

    @JvmStatic
    fun getInstance(): DimensionService = instance
  }
}
