// Stand-in for the host's panel built by the UI DSL.
package com.intellij.openapi.ui

import javax.swing.JPanel

open class DialogPanel : JPanel()
