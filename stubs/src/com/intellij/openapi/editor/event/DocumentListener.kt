// Stand-in for the host editor's document events, as its completion text field sends them.
package com.intellij.openapi.editor.event

class DocumentEvent

interface DocumentListener {
  fun documentChanged(event: DocumentEvent) {}
}
