// Stand-in for the host's remote-development lifetime helper.
package com.intellij.remoteDev.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination

/** Runs [action] when [lifetime] ends, or at once when it has ended already. */
fun onTerminationOrNow(lifetime: Lifetime, action: () -> Unit) = lifetime.onTermination(action)
