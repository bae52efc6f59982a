// Stand-in for the host SSH library's authentication data of one connection; the password safe is
// kept in memory.
package com.intellij.ssh.ui.unified

import com.intellij.remote.AuthType
import java.util.concurrent.ConcurrentHashMap

class SshUiData internal constructor(private val key: String) {
  var authType: AuthType = AuthType.KEY_PAIR
  var password: String? = null
  var storePassword: Boolean = false
  var passphrase: String? = null
  var storePassphrase: Boolean = false
  var privateKeyFile: String? = null

  fun saveAuthDataToPasswordSafe() {
    passwordSafe[key] = this
  }

  internal companion object {
    private val passwordSafe = ConcurrentHashMap<String, SshUiData>()

    /** What was saved for [key], or empty data. */
    fun load(key: String): SshUiData = passwordSafe[key] ?: SshUiData(key)
  }
}
