// Stand-in for the host's Kotlin UI DSL: a panel lays its rows out top to bottom, a row lays its
// cells out left to right, in plain Swing.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.gridLayout.VerticalAlign
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.AbstractButton
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/** Rows and nested panels keep their preferred height, so a panel's rows stack from the top. */
internal fun compactPanel(layout: java.awt.LayoutManager?): JPanel = object : JPanel(layout) {
  override fun getMaximumSize() = java.awt.Dimension(Int.MAX_VALUE, preferredSize.height)
}.apply { isOpaque = false; alignmentX = JComponent.LEFT_ALIGNMENT }

enum class BottomGap(val pixels: Int) { NONE(0), SMALL(6), MEDIUM(12) }

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  Panel(dialogPanel).init()
  dialogPanel.add(Box.createVerticalGlue())
  return dialogPanel
}

open class Panel internal constructor(internal val container: JPanel) {
  init {
    container.layout = BoxLayout(container, BoxLayout.Y_AXIS)
  }

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(this)
    if (label != null) row.label(label)
    row.init()
    container.add(row.component)
    container.add(row.gap)
    return row
  }

  fun panel(init: Panel.() -> Unit): Panel {
    val nested = compactPanel(null)
    container.add(nested)
    return Panel(nested).apply(init)
  }
}

class Row internal constructor(private val parent: Panel) {
  internal val component = compactPanel(GridBagLayout())
  internal val gap = Box.createRigidArea(java.awt.Dimension(0, 0)) as JComponent
  private var column = 0
  private val filler = JPanel().apply { isOpaque = false }
  private val cells = ArrayList<Cell<*>>()

  init {
    component.add(filler, constraints(1000, 1.0))
  }

  internal fun constraints(x: Int, weight: Double) = GridBagConstraints().apply {
    gridx = x; gridy = 0; weightx = weight; fill = GridBagConstraints.HORIZONTAL
    anchor = GridBagConstraints.WEST; insets = Insets(2, 0, 2, 6)
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    val cell = Cell(this, component, column++)
    this.component.add(component, constraints(cell.column, 0.0))
    cells.add(cell)
    return cell
  }

  /** An empty cell that takes the rest of the row. */
  fun cell() {
    cell(JPanel().apply { isOpaque = false }).resizableColumn()
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  fun text(text: String): Cell<JLabel> = cell(JLabel("<html>$text</html>"))

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener(actionListener) })

  fun panel(init: Panel.() -> Unit): Panel {
    val nested = JPanel().apply { isOpaque = false }
    cell(nested).resizableColumn()
    return Panel(nested).apply(init)
  }

  fun layout(rowLayout: RowLayout): Row = this

  fun bottomGap(bottomGap: BottomGap): Row {
    gap.preferredSize = java.awt.Dimension(0, bottomGap.pixels)
    gap.maximumSize = gap.preferredSize
    return this
  }

  internal fun update(cell: Cell<*>) {
    val layout = component.layout as GridBagLayout
    val c = layout.getConstraints(cell.component)
    c.weightx = if (cell.resizable) 1.0 else 0.0
    c.fill = if (cell.verticalFill) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
    c.anchor = if (cell.verticalTop) GridBagConstraints.NORTHWEST else GridBagConstraints.WEST
    layout.setConstraints(cell.component, c)
    if (cells.any { it.resizable }) layout.setConstraints(filler, constraints(1000, 0.0))
  }
}

class Cell<out T : JComponent> internal constructor(private val row: Row, val component: T, internal val column: Int) {
  internal var resizable = false
  internal var verticalFill = false
  internal var verticalTop = false

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  fun resizableColumn(): Cell<T> = apply { resizable = true; row.update(this) }

  fun verticalAlign(align: VerticalAlign): Cell<T> = apply {
    verticalFill = align == VerticalAlign.FILL
    verticalTop = align == VerticalAlign.TOP
    row.update(this)
  }
}

fun <T : JTextField> Cell<T>.columns(columns: Int): Cell<T> = apply { component.columns = columns }

fun <T : AbstractButton> Cell<T>.actionListener(listener: (event: ActionEvent, component: T) -> Unit): Cell<T> = apply {
  component.addActionListener { listener(it, component) }
}
