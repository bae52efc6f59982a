package com.jetbrains.gateway.welcomeScreen

import com.jetbrains.gateway.GatewayBundle
import javax.swing.JComponent

/**
 * One step of a [MultistagePanelContainer]; every step works on the same context.
 */
interface MultistagePanel<T> {
  /** Called once when the container is built; the consumer enables or disables Back and Next. */
  fun init(context: T, canGoBackAndForthConsumer: (canGoBack: Boolean, canGoForward: Boolean) -> Unit)
  fun getComponent(context: T): JComponent
  fun shouldSkip(context: T, isForward: Boolean): Boolean
  /** Asked before leaving the step with Back or Next; false keeps the user on it. */
  suspend fun onGoingToLeave(context: T, isForward: Boolean): Boolean
  fun onLeave(context: T, isForward: Boolean)
  fun onEnter(context: T, isForward: Boolean)
  fun forwardButtonText(): String = GatewayBundle.message("multistagePanel.nextButton")
  fun backButtonText(): String = GatewayBundle.message("multistagePanel.backButton")
}

/**
 * Told when the user finishes the last step or goes back from the first.
 */
interface MultistagePanelDelegate<T> {
  fun onMultistagePanelDone(context: T)
  fun onMultistagePanelBack(context: T)
}
