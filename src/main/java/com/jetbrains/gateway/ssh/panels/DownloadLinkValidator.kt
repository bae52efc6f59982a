package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.ui.ValidationInfo
import com.jetbrains.gateway.GatewayBundle
import java.net.URL
import java.util.function.Supplier
import javax.swing.JTextField

/**
 * A download link must be an absolute URL, as the deploy turns it into one.
 */
internal class DownloadLinkValidator(private val field: JTextField) : Supplier<ValidationInfo?> {
  override fun get(): ValidationInfo? {
    val valid = runCatching { URL(field.text.trim()).toURI() }.isSuccess
    return if (valid) null else ValidationInfo(GatewayBundle.message("ssh.download.link.invalid"), field)
  }
}
