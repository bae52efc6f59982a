/*
 * Checks how MultistagePanelContainer moves between steps. Step records each entry as its name
 * plus > or < in a shared log, which also serves as the context. The delegate appends done or back
 * when the container goes past the last or the first step. click() waits until the log grows, so
 * each click is complete only once its entry or delegate call has landed. A step can be set to be
 * skipped or to hold its leave decision on a CompletableDeferred.
 */
package com.jetbrains.gateway.welcomeScreen

import com.jetbrains.gateway.*
import kotlinx.coroutines.CompletableDeferred
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import javax.swing.*

class MultistagePanelContainerTest {
  /** Logs its entries in the context: "a>" forward, "a<" back. */
  private class Step(val name: String, var skip: Boolean = false) : MultistagePanel<MutableList<String>> {
    /**
     * Holds the callback handed over by init, so tests can report whether Back and Next are
     * allowed.
     */
    lateinit var report: (Boolean, Boolean) -> Unit
    var leave: CompletableDeferred<Boolean>? = null
    override fun init(context: MutableList<String>, canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit) { report = canGoBackAndForthConsumer }
    override fun getComponent(context: MutableList<String>) = JLabel(name)
    override fun shouldSkip(context: MutableList<String>, isForward: Boolean) = skip
    /**
     * With leave unset, the step always agrees to be left. A pending deferred keeps the container
     * waiting until the test completes it.
     */
    override suspend fun onGoingToLeave(context: MutableList<String>, isForward: Boolean) = leave?.await() ?: true
    override fun onLeave(context: MutableList<String>, isForward: Boolean) {}
    override fun onEnter(context: MutableList<String>, isForward: Boolean) { context += name + if (isForward) ">" else "<" }
  }

  private val log = mutableListOf<String>()

  private fun container(vararg steps: Step) = onEdt {
    MultistagePanelContainer(steps.toList(), log, object : MultistagePanelDelegate<MutableList<String>> {
      override fun onMultistagePanelDone(context: MutableList<String>) { context += "done" }
      override fun onMultistagePanelBack(context: MutableList<String>) { context += "back" }
    })
  }

  private fun MultistagePanelContainer<*>.button(text: String) = find<JButton>().single { it.text == text }

  private fun MultistagePanelContainer<*>.click(text: String) {
    // The size is read in the same block as the click, so no entry can slip in between.
    val size = onEdt { log.size.also { button(text).doClick() } }
    waitFor(text) { onEdt { log.size > size } }
  }

  @Test
  fun `steps enable Next and Back, except Back on the first and Next on the last, and both are off while a step is asked`() {
    val first = Step("a")
    val last = Step("b")
    val container = container(first, last)
    val (next, back) = onEdt { container.button("Next") to container.button("Back") }
    // On the first step the back flag is overridden and Back stays on, since going back from there
    // calls the delegate. The next flag is obeyed.
    onEdt { first.report(false, false); assertTrue(back.isEnabled); assertFalse(next.isEnabled); first.report(true, true); assertTrue(next.isEnabled) }

    first.leave = CompletableDeferred()
    onEdt { next.doClick() }
    waitFor("both buttons off while the step decides") { onEdt { !next.isEnabled && !back.isEnabled } }
    // Answering false keeps the container on the step, turns both buttons back on and logs
    // nothing.
    first.leave!!.complete(false)
    waitFor("the buttons back on") { onEdt { next.isEnabled && back.isEnabled } }
    first.leave = null
    container.click("Next")
    onEdt { last.report(false, false); assertFalse(back.isEnabled); assertTrue(next.isEnabled) }
    assertEquals(listOf("a>", "b>"), onEdt { log.toList() })
  }

  @Test
  fun `skipped steps are passed over both ways, and going past either end calls the delegate`() {
    val a = Step("a")
    val container = container(a, Step("b", skip = true), Step("c"))
    // Building the container logs a>. Next skips b and logs c>. Back skips b and logs a<. Back
    // from a logs back but stays on a. Next logs c> again, and Next past c logs done.
    listOf("Next", "Back", "Back", "Next", "Next").forEach { container.click(it) }
    // With a now skipped as well, Back from c finds no step to enter and calls the delegate's
    // back.
    a.skip = true
    container.click("Back")
    // Building the second container logs d>. Next skips e, the last step, and so ends in done.
    container(Step("d"), Step("e", skip = true)).click("Next")
    assertEquals(listOf("a>", "c>", "a<", "back", "c>", "done", "back", "d>", "done"), onEdt { log.toList() })
  }
}
