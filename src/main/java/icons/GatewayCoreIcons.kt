package icons

import com.intellij.icons.BlankIcon
import javax.swing.Icon

/**
 * The plug-in's icons; the art is not in this build, so each is a blank placeholder.
 */
object GatewayCoreIcons {
  @JvmField val Link: Icon = BlankIcon()
  @JvmField val Ssh: Icon = BlankIcon()
}
