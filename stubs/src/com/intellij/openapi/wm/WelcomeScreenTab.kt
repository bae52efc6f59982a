// Stand-in for the host's welcome-screen tabs: a tab has an entry in the tab list, a content
// component, and child tabs listed below it.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface WelcomeScreenTab {
  fun getKeyComponent(): JComponent
  fun getAssociatedComponent(): JComponent
  fun getChildTabs(): List<WelcomeScreenTab> = emptyList()
  fun updateComponent() {}
}

interface WelcomeTabFactory {
  fun createWelcomeTab(parentDisposable: Disposable): WelcomeScreenTab
}
