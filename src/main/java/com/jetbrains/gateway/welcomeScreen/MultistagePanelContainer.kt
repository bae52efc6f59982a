/*
 * Hosts a list of stage panels above a Back/Next bar and steps through them, one panel shown at a
 * time. Each button launches a coroutine on the Main dispatcher. The coroutine asks the current
 * panel whether it may leave, moves `stage`, and skips panels that ask to be skipped. Running off
 * either end calls the delegate's done or back callback instead of showing a panel. `stage`,
 * `prevStage`, the two navigation flags and the override flag are shared by both buttons and by
 * callbacks from the panels. Exceptions from panels are logged, except cancellation and
 * control-flow exceptions, which are rethrown.
 */
package com.jetbrains.gateway.welcomeScreen

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.gateway.GatewayBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent

class MultistagePanelContainer<T>(
  private val panels: List<MultistagePanel<T>>,
  private val panelContext: T,
  private val delegate: MultistagePanelDelegate<T>,
) : BorderLayoutPanel() {
  companion object {
    val LOG = Logger.getInstance(MultistagePanelContainer::class.java)
  }

  private val DIVIDER_COLOR = JBColor(0xD9D9D9, 0x515151)

  /**
   * Index of the shown panel. It is briefly -1 or panels.size while moving, and may stay there if
   * skipping runs off an end.
   */
  internal var stage = 0
  private var prevStage = 0
  /**
   * These two flags are shared by all panels. The last value reported through any panel's init
   * callback wins.
   */
  private var canGoBack = true
  private var canGoForward = true

  /**
   * True while a panel's onGoingToLeave is running, so that both buttons are disabled until it
   * returns.
   */
  private var disableControlsOverride = false

  private val navigationPanel: BorderLayoutPanel
  private val contentPanel: BorderLayoutPanel

  private val goNextButton: JButton = JButton(GatewayBundle.message("multistagePanel.nextButton")).apply {
    isOpaque = false
    addActionListener {
      GlobalScope.launch(Dispatchers.Main) {
        // The result is null when onGoingToLeave threw an error that was logged. Next requires an
        // explicit true, so on an error the user stays on the stage.
        val leave = tryWithCancellation({
          disableControlsOverride = true
          updateButtonsEnabling()
          panels[stage].onGoingToLeave(panelContext, true)
        }) {
          disableControlsOverride = false
          updateButtonsEnabling()
        }

        if (leave != true) return@launch

        // Example with 3 panels: stage 2 becomes 3, which equals the size. It is restored to 2,
        // panel 2's onLeave runs, and then the delegate's done callback runs.
        if (stage < panels.size) {
          prevStage = stage
          stage++
        }

        if (stage == panels.size) {
          stage--
          tryWithCancellation {
            processStageLeaving(true)
          }
          tryWithCancellation {
            delegate.onMultistagePanelDone(panelContext)
          }
        }
        else {
          onStageChanged(true)
        }

        updateButtonsEnabling()
      }
    }
  }

  private val goBackButton: JButton = JButton(GatewayBundle.message("multistagePanel.backButton")).apply {
    isOpaque = false
    addActionListener {
      GlobalScope.launch(Dispatchers.Main) {
        val leave = tryWithCancellation({
          disableControlsOverride = true
          updateButtonsEnabling()
          panels[stage].onGoingToLeave(panelContext, false)
        }) {
          disableControlsOverride = false
          updateButtonsEnabling()
        }

        // Unlike Next, only an explicit false blocks Back, so a null from a logged error still
        // goes back.
        if (leave == false) return@launch

        if (stage >= 0) {
          prevStage = stage
          stage--
        }

        // From stage 0 the index becomes -1, is restored to 0, and the delegate's back callback
        // runs after the panel's onLeave.
        if (stage == -1) {
          stage++
          tryWithCancellation {
            processStageLeaving(false)
          }
          tryWithCancellation {
            delegate.onMultistagePanelBack(panelContext)
          }
        }
        else {
          onStageChanged(false)
        }

        updateButtonsEnabling()
      }
    }
  }

  init {
    navigationPanel = BorderLayoutPanel().addToRight(
      JPanel().apply {
        add(goBackButton)
        add(goNextButton)
        isOpaque = false
        border = BorderFactory.createEmptyBorder(4, 0, 4, 0)
      }
    ).apply {
      border = JBUI.Borders.customLine(DIVIDER_COLOR, 1, 0, 0, 0)
    }

    contentPanel = BorderLayoutPanel()
    contentPanel.isOpaque = false

    isOpaque = false
    border = BorderFactory.createEmptyBorder()

    addToCenter(contentPanel)
    addToBottom(navigationPanel)

    for (panel in panels) {
      tryWithCancellation {
        // The callback lets a panel change button enabling at any time after init.
        panel.init(panelContext) { canGoBack, canGoForward ->
          this.canGoBack = canGoBack
          this.canGoForward = canGoForward
          updateButtonsEnabling()
        }
      }
    }

    addAncestorListener(object : AncestorListenerAdapter() {
      override fun ancestorAdded(event: AncestorEvent?) {
        super.ancestorAdded(event)
        // Makes Enter trigger Next once the container is inside a window.
        SwingUtilities.getRootPane(goNextButton)?.defaultButton = goNextButton
        requestFocusInWindow(true)
      }
    })

    // Passing null means no panel gets onLeave on first display, and skipping moves forward.
    onStageChanged(forward = null)
    updateButtonsEnabling()
  }

  internal fun updateButtonsEnabling() {
    // On the first stage Back ignores canGoBack, because going back from there hands control to
    // the delegate.
    if (stage == 0) {
      goBackButton.isEnabled = !disableControlsOverride
    }
    else {
      goBackButton.isEnabled = canGoBack && !disableControlsOverride
    }

    // On the last stage Next ignores canGoForward.
    if (stage == panels.size - 1) {
      goNextButton.isEnabled = !disableControlsOverride
    }
    else {
      goNextButton.isEnabled = canGoForward && !disableControlsOverride
    }
  }

  internal fun onStageChanged(forward: Boolean?) {
    // Runs onLeave on prevStage, so callers must set prevStage before calling.
    processStageLeaving(forward)

    contentPanel.removeAll()
    val forward = forward ?: true

    // Skip stages in the moving direction until one reports it should not be skipped
    while (
      (if (forward) stage < panels.size else stage > -1) &&
      tryWithCancellation {
        panels[stage].shouldSkip(panelContext, forward)
      } != false
    ) {
      stage += if (forward) 1 else -1
    }

    if (stage == panels.size) {
      tryWithCancellation {
        delegate.onMultistagePanelDone(panelContext)
      }
      return
    }
    if (stage == -1) {
      tryWithCancellation {
        delegate.onMultistagePanelBack(panelContext)
      }
      return
    }

    // If any step here throws, the error is logged and the content panel can be left empty.
    tryWithCancellation {
      isOpaque = false
      val component = panels[stage].getComponent(panelContext)

      goBackButton.text = panels[stage].backButtonText()
      goNextButton.text = panels[stage].forwardButtonText()
      contentPanel.addToCenter(component)
      panels[stage].onEnter(panelContext, forward)

      component.background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
      navigationPanel.background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
    }

    revalidate()
    repaint()
  }

  private fun processStageLeaving(forward: Boolean?) {
    if (forward == null)
      return
    tryWithCancellation {
      panels[prevStage].onLeave(panelContext, forward)
    }
  }

  internal inline fun <T> tryWithCancellation(action: () -> T): T? {
    return try {
      action()
    }
    catch (t: Throwable) {
      when (t) {
        is ControlFlowException, is CancellationException -> {
          throw t
        }
        else -> {
          LOG.error(t)
          null
        }
      }
    }
  }

  // Same as above, but always runs onFinally afterwards, even when the error is rethrown
  private inline fun <T> tryWithCancellation(action: () -> T, onFinally: () -> Unit): T? {
    return try {
      action()
    }
    catch (t: Throwable) {
      when (t) {
        is ControlFlowException, is CancellationException -> {
          throw t
        }
        else -> {
          LOG.error(t)
          null
        }
      }
    }
    finally {
      // Resets the override and refreshes the buttons on success, on a logged error and on a
      // rethrown cancellation alike.
      onFinally()
    }
  }
}
