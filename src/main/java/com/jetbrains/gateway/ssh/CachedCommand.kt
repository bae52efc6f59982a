package com.jetbrains.gateway.ssh

import com.intellij.remote.RemoteCredentials
import kotlin.reflect.KProperty

/**
 * Property delegate that runs [command] once per credentials and keeps the answer [compute] made
 * from it.
 */
class CachedCommand<T>(private val command: String, private val compute: (RemoteCredentials, String) -> T) {
  private val answers = HashMap<RemoteCredentials, T>()

  @Synchronized
  operator fun getValue(credentials: RemoteCredentials, property: KProperty<*>): T =
    answers.getOrPut(credentials) { compute(credentials, command) }
}
