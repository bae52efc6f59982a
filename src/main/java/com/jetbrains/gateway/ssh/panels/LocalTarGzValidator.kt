/*
 * Rejects any field text that does not name an existing local file ending in .tar.gz.
 */
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.jetbrains.gateway.GatewayBundle
import java.io.File
import java.util.function.Supplier

/**
 * The archive to upload must be an existing local .tar.gz file.
 */
internal class LocalTarGzValidator(private val field: TextFieldWithBrowseButton) : Supplier<ValidationInfo?> {
  override fun get(): ValidationInfo? {
    val path = field.text.trim()
    // The suffix check is case-sensitive, and a missing path or a folder fails isFile; the error
    // is attached to the inner text field.
    return if (path.endsWith(".tar.gz") && File(path).isFile) null
    else ValidationInfo(GatewayBundle.message("ssh.local.archive.invalid"), field.textField)
  }
}
