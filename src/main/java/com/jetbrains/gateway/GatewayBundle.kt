package com.jetbrains.gateway

import java.text.MessageFormat
import java.util.ResourceBundle

object GatewayBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.GatewayBundle") }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
