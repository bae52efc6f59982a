// Stand-in for the host's localisation markers; they carry no behaviour.
package com.intellij.openapi.util

annotation class NlsSafe

class NlsContexts {
  annotation class DialogTitle
  annotation class Button
  annotation class Label
}
