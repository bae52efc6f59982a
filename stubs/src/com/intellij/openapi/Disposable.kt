// Stand-in for the host's disposable: something that frees what it holds when disposed.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
