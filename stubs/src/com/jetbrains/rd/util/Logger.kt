// Stand-in for the host lifetimes library's logger lookup; it hands on to the host's logger.
package com.jetbrains.rd.util

import com.intellij.openapi.diagnostic.Logger

inline fun <reified T> getLogger(): Logger = Logger.getInstance(T::class.java)
