/*
 * Application-level service looked up by getInstance; connect takes string parameters and an
 * optional completion callback.
 */
package com.jetbrains.gateway.api

import com.intellij.util.application

interface GatewayUI {
  companion object {
    fun getInstance(): GatewayUI = application.getService(GatewayUI::class.java)
  }

  fun reset()
  fun connect(parameters: Map<String, String>, onDone: (() -> Unit)? = null)
}
