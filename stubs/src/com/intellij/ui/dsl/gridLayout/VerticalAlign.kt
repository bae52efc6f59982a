// Stand-in for the host UI DSL's vertical and horizontal alignment of a cell.
package com.intellij.ui.dsl.gridLayout

enum class VerticalAlign { TOP, CENTER, BOTTOM, FILL }

enum class HorizontalAlign { LEFT, CENTER, RIGHT, FILL }
