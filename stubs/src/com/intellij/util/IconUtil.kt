// Stand-in for the host's icon helpers, the platform check and link fragment parsing.
package com.intellij.util

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.net.URI
import java.net.URLDecoder
import javax.swing.Icon

object IconUtil {
  @JvmStatic
  fun scale(icon: Icon, @Suppress("UNUSED_PARAMETER") ancestor: Component?, scale: Float): Icon = object : Icon {
    override fun getIconWidth() = (icon.iconWidth * scale).toInt()
    override fun getIconHeight() = (icon.iconHeight * scale).toInt()
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.translate(x, y)
      g2.scale(scale.toDouble(), scale.toDouble())
      icon.paintIcon(c, g2, 0, 0)
      g2.dispose()
    }
  }
}

object PlatformUtils {
  /** The host runs as the standalone remote-development client when idea.platform.prefix is Gateway. */
  @JvmStatic
  fun isGateway(): Boolean = System.getProperty("idea.platform.prefix") == "Gateway"
}

/** The `name=value` pairs of the link's fragment, separated by '&'. */
fun URI.getFragmentParameters(): Map<String, String> =
  (rawFragment ?: "").split('&').filter { it.isNotEmpty() }.associate {
    val (name, value) = (it.split('=', limit = 2) + "").take(2)
    URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
  }
