/*
 * Provides UI test helpers: running code on the Swing event thread and waiting for its result,
 * polling for a condition, walking component trees, and a simple connector registered only while
 * one test block runs.
 */
package com.jetbrains.gateway

import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.ActionLink
import com.intellij.util.application
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayConnectorView
import com.jetbrains.rd.util.lifetime.Lifetime
import icons.GatewayCoreIcons
import java.awt.Component
import java.awt.Container
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities

/**
 * Must be called off the event thread, because invokeAndWait throws when called from it; an
 * exception thrown by action is rethrown on the caller's thread.
 */
fun <T> onEdt(action: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(action) }
  // Never null here, since invokeAndWait returns only after the runnable has run.
  return result!!.getOrThrow()
}

/**
 * Polls every 100 ms, so the default 15 s allows about 150 checks; it throws only when the
 * condition is still false after the deadline.
 */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!condition()) {
    if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
    Thread.sleep(100)
  }
}

/**
 * Depth-first, starting with the component itself.
 */
fun Component.descendants(): List<Component> =
  listOf(this) + ((this as? Container)?.components?.flatMap { it.descendants() } ?: emptyList())

inline fun <reified T : Component> Component.find(): List<T> = descendants().filterIsInstance<T>()

/**
 * Checks visibility from this component up to, but not including, root; root's own visibility is
 * not checked.
 */
fun Component.isShowingIn(root: Component): Boolean =
  generateSequence(this) { it.parent }.takeWhile { it !== root }.all { it.isVisible } && SwingUtilities.isDescendingFrom(this, root)

/** A connector whose view is a label; its simple class name decides its place in the list. */
open class TestConnector(private val title: String = "Test connector", private val available: Boolean = true) : GatewayConnector {
  override fun getIcon() = GatewayCoreIcons.Link
  override fun getTitle() = title
  override fun getActionText() = "Open $title"
  override val description: String? get() = null
  override val titleAdornment: JComponent? get() = null
  override fun getDocumentationLink(): ActionLink? = null
  override fun isAvailable() = available
  // Each call builds a new label.
  override fun createView(lifetime: Lifetime) = object : GatewayConnectorView {
    override val component: JComponent = JLabel("view of $title")
  }
}

/** Registers [connectors] for the duration of [action]. */
fun <T> withConnectors(vararg connectors: GatewayConnector, action: () -> T): T {
  // One disposable owns every registration, so disposing it in finally unregisters them all, even
  // when action throws.
  val disposable = Disposer.newDisposable()
  connectors.forEach { application.registerExtension("com.jetbrains.gatewayConnector", it, disposable) }
  try {
    return action()
  }
  finally {
    Disposer.dispose(disposable)
  }
}
