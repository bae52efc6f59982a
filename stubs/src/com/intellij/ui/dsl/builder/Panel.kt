// Stand-in for the host's Kotlin UI DSL: a panel lays its rows out top to bottom, a row lays its
// cells out left to right, in plain Swing.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTextField
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.VerticalAlign
import com.intellij.ui.layout.ComponentPredicate
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.AbstractButton
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ComboBoxModel
import javax.swing.JEditorPane
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent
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

  internal fun constraints(x: Int, weight: Double, y: Int = 0) = GridBagConstraints().apply {
    gridx = x; gridy = y; weightx = weight; fill = GridBagConstraints.HORIZONTAL
    anchor = GridBagConstraints.WEST; insets = Insets(2, 0, 2, 6)
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    val cell = Cell(this, component, column++)
    // Odd grid columns hold cells; the even one before each holds the cell's label.
    this.component.add(component, constraints(cell.column * 2 + 1, 0.0))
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

  /** Text with links; [action] runs when one is clicked. */
  fun text(text: String, action: (HyperlinkEvent) -> Unit): Cell<JEditorPane> = cell(htmlPane(text, action))

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    cell(ComboBox(model).apply { renderer?.let { setRenderer(it) } })

  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener(actionListener) })

  fun panel(init: Panel.() -> Unit): Panel {
    val nested = JPanel().apply { isOpaque = false }
    cell(nested).resizableColumn()
    return Panel(nested).apply(init)
  }

  /**
   * Ignores rowLayout and returns the row unchanged, whereas in the host DSL the layout decides
   * whether the row's cells line up with a label column or with the parent grid.
   */
  fun layout(rowLayout: RowLayout): Row = this

  fun visibleIf(predicate: ComponentPredicate): Row = apply { visibleIf(predicate, listOf(component)) }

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

  /**
   * Ignores align, so the cell keeps its WEST anchor and horizontal fill, whereas the host DSL
   * places the cell left, centre, right or stretched as asked.
   */
  fun horizontalAlign(align: HorizontalAlign): Cell<T> = this

  private val shown = arrayListOf<JComponent>(component)

  /** A label in front of the cell. */
  fun label(text: String): Cell<T> = apply {
    shown += JLabel(text).also { row.component.add(it, row.constraints(column * 2, 0.0)) }
  }

  /** A grey comment below the cell; [action] runs when a link in it is clicked. */
  fun comment(text: String, action: (HyperlinkEvent) -> Unit = {}): Cell<T> = apply {
    shown += htmlPane(text, action).apply { foreground = java.awt.Color.GRAY }
      .also { row.component.add(it, row.constraints(column * 2 + 1, 0.0, 1)) }
  }

  fun visibleIf(predicate: ComponentPredicate): Cell<T> = apply { visibleIf(predicate, shown) }

  /**
   * Only FILL and TOP change the constraints, so CENTER and BOTTOM both leave the cell vertically
   * centred under the WEST anchor, whereas the host DSL puts a BOTTOM cell at the foot of the row.
   */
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

internal fun htmlPane(text: String, action: (HyperlinkEvent) -> Unit) = JEditorPane("text/html", "<html>$text</html>").apply {
  isEditable = false
  isOpaque = false
  putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
  addHyperlinkListener { if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) action(it) }
}

/** Shows [components] while [predicate] holds, following its changes on the event thread. */
internal fun visibleIf(predicate: ComponentPredicate, components: List<JComponent>) {
  fun apply(visible: Boolean) = components.forEach { it.isVisible = visible; it.parent?.revalidate() }
  apply(predicate())
  predicate.addListener { visible -> if (SwingUtilities.isEventDispatchThread()) apply(visible) else SwingUtilities.invokeLater { apply(visible) } }
}
