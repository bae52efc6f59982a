package com.jetbrains.gateway

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The plug-in's user-visible texts, kept in messages/GatewayBundle.properties; `{0}`-style
 * placeholders are filled from params.
 */
object GatewayBundle {
  private const val BUNDLE = "messages.GatewayBundle"
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE, java.util.Locale.ROOT, GatewayBundle::class.java.classLoader) }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
