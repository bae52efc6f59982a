// Stand-in for the host's completion cache of a text field: the field asks it to update for the
// typed prefix, then lists the items it gives.
package com.intellij.util.textCompletion

import com.intellij.codeInsight.completion.CompletionParameters

interface TextCompletionCache<T> {
  fun setItems(items: Collection<T>)
  fun getItems(prefix: String, parameters: CompletionParameters?): Collection<T>
  fun updateCache(prefix: String, parameters: CompletionParameters?)
}
