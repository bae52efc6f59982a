/*
 * Abstract connection handle whose lifetime is nested inside the one passed in, so terminate ends
 * this handle's scope without ending the parent's.
 */
package com.jetbrains.gateway.api

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.rd.util.lifetime.Lifetime

import javax.swing.JComponent

abstract class GatewayConnectionHandle(lifetime: Lifetime) {
  private val lifetimeDef = lifetime.createNested()
  val lifetime: Lifetime = lifetimeDef.lifetime

  @get:NlsSafe
  abstract val title: String
  abstract fun hideToTrayOnStart(): Boolean
  abstract fun createComponent(): JComponent

  fun terminate() {
    lifetimeDef.terminate()
  }
}
