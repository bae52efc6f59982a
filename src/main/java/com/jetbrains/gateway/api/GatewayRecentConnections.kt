/*
 * Contract for a recent-connections panel: title, icon, and a view created per Lifetime and
 * refreshed via updateRecentView; id is null unless overridden.
 */
package com.jetbrains.gateway.api

import com.intellij.openapi.util.NlsContexts
import com.jetbrains.rd.util.lifetime.Lifetime

import javax.swing.Icon
import javax.swing.JComponent

interface GatewayRecentConnections {
  @JvmDefault
  val id: String?
    get() = null

  @NlsContexts.DialogTitle fun getRecentsTitle(): String

  fun getRecentsIcon(): Icon
  fun createRecentsView(lifetime: Lifetime): JComponent
  fun updateRecentView()
}
