// Stand-in for the host's completion request; the project's completion caches do not read it.
package com.intellij.codeInsight.completion

class CompletionParameters
