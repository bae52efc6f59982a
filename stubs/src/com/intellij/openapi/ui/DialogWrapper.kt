// Stand-in for the host's dialog: a JDialog with the subclass's center panel and OK/Cancel
// buttons; closing it disposes its disposable.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Point
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.WindowConstants

abstract class DialogWrapper(
  @Suppress("UNUSED_PARAMETER") project: Project?,
  @Suppress("UNUSED_PARAMETER") canBeParent: Boolean = true,
  ideModalityType: IdeModalityType = IdeModalityType.IDE,
) {
  constructor(project: Project?) : this(project, true, IdeModalityType.IDE)

  enum class IdeModalityType { IDE, PROJECT, MODELESS }
  enum class DialogStyle { NO_STYLE, COMPACT }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }

  /**
   * The project and canBeParent arguments are ignored and the dialog has no owner window, so
   * PROJECT blocks the whole application like IDE does; in the host, PROJECT blocks only its
   * project's frame.
   */
  private val dialog = JDialog(null as Window?, if (ideModalityType == IdeModalityType.MODELESS) Dialog.ModalityType.MODELESS else Dialog.ModalityType.APPLICATION_MODAL)
  val disposable: Disposable = Disposer.newDisposable()
  val window: Window get() = dialog
  var exitCode = CANCEL_EXIT_CODE
    private set
  val isOK: Boolean get() = exitCode == OK_EXIT_CODE
  private var locationSet = false
  private var centerPanel: JComponent? = null
  protected val okAction: Action = object : AbstractAction("OK") {
    override fun actionPerformed(e: ActionEvent?) = doOKAction()
  }
  protected val cancelAction: Action = object : AbstractAction("Cancel") {
    override fun actionPerformed(e: ActionEvent?) = doCancelAction()
  }

  var title: String
    get() = dialog.title
    set(value) { dialog.title = value }

  protected fun init() {
    dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
    dialog.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent?) = doCancelAction()
    })
    centerPanel = createCenterPanel()
    dialog.contentPane.layout = BorderLayout()
    centerPanel?.let { dialog.contentPane.add(it, BorderLayout.CENTER) }
    createSouthPanel()?.let { dialog.contentPane.add(it, BorderLayout.SOUTH) }
  }

  open fun getPreferredFocusedComponent(): JComponent? = null

  open fun getStyle(): DialogStyle = DialogStyle.NO_STYLE

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun createActions(): Array<Action> = arrayOf(okAction, cancelAction)

  protected open fun createSouthPanel(): JComponent? = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
    for (action in createActions()) add(JButton(action).also { if (action === okAction) dialog.rootPane.defaultButton = it })
  }

  fun setOKButtonText(text: String) = okAction.putValue(Action.NAME, text)

  fun setLocation(point: Point) {
    dialog.location = point
    locationSet = true
  }

  /** Shows the dialog; a modal one returns when it is closed. */
  fun show() {
    dialog.pack()
    if (!locationSet) dialog.setLocationRelativeTo(null)
    getPreferredFocusedComponent()?.let { focused -> dialog.addWindowListener(object : WindowAdapter() {
      override fun windowOpened(e: WindowEvent?) { focused.requestFocusInWindow() }
    }) }
    dialog.isVisible = true
  }

  fun showAndGet(): Boolean {
    show()
    return isOK
  }

  /**
   * OK closes at once with no validation step; in the host the OK action first runs the dialog's
   * validation and stays open on errors.
   */
  open fun doOKAction() = close(OK_EXIT_CODE)

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    dispose()
  }

  open fun dispose() {
    dialog.isVisible = false
    dialog.dispose()
    (centerPanel as? Disposable)?.let { Disposer.dispose(it) }
    Disposer.dispose(disposable)
  }
}
