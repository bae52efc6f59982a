// Stand-in for the host's event-thread coroutine dispatcher: the Swing event thread.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

@Suppress("unused")
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Main
