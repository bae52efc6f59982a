package com.jetbrains.gateway.ssh

import com.intellij.icons.BlankIcon
import com.intellij.openapi.application.ApplicationInfo
import javax.swing.Icon

/**
 * The IDEs that can run as a remote backend, by product code; [showInGateway] ones are offered
 * for download in the SSH wizard.
 */
enum class IntelliJPlatformProduct(val productCode: String, val ideName: String, val showInGateway: Boolean = true) {
  IDEA("IU", "IntelliJ IDEA Ultimate"),
  PYCHARM("PY", "PyCharm Professional"),
  GOLAND("GO", "GoLand"),
  PHPSTORM("PS", "PhpStorm"),
  WEBSTORM("WS", "WebStorm"),
  RUBYMINE("RM", "RubyMine"),
  CLION("CL", "CLion"),
  RIDER("RD", "Rider", showInGateway = false);

  /** The product's icon; the art is not in this build, so it is a blank placeholder. */
  val icon: Icon get() = BlankIcon()

  companion object {
    fun fromProductCode(productCode: String): IntelliJPlatformProduct? = values().firstOrNull { it.productCode == productCode }

    /** The product of the host this plug-in runs in, or null for a host that is no backend product. */
    fun getProduct(): IntelliJPlatformProduct? = fromProductCode(ApplicationInfo.getInstance().build.productCode)
  }
}
