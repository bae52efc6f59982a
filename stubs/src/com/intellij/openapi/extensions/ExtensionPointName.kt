// Stand-in for the host's extension point name: the extensions that plugin.xml registers under it.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T> get() = ApplicationManager.getApplication().getExtensions(name)

  fun addChangeListener(listener: Runnable, parentDisposable: Disposable) =
    ApplicationManager.getApplication().addExtensionChangeListener(name, listener, parentDisposable)
}
