// Stand-in for the host SSH library's authentication data of one connection; the password safe is
// kept in memory, and what is stored permanently also as JSON in the host's config folder.
package com.intellij.ssh.ui.unified

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.application.PathManager
import com.intellij.remote.AuthType
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class SshUiData internal constructor(private val key: String) {
  var authType: AuthType = AuthType.KEY_PAIR
  var password: String? = null
  var storePassword: Boolean = false
  var passphrase: String? = null
  var storePassphrase: Boolean = false
  var privateKeyFile: String? = null

  /** Kept for this run; the password or passphrase whose store flag is set also across restarts. */
  fun saveAuthDataToPasswordSafe() {
    passwordSafe[key] = this
    synchronized(Companion) {
      val stored = readStored()
      stored.remove(key)
      if (storePassword || storePassphrase) stored[key] = SshUiData(key).also {
        it.authType = authType
        it.privateKeyFile = privateKeyFile
        if (storePassword) { it.password = password; it.storePassword = true }
        if (storePassphrase) { it.passphrase = passphrase; it.storePassphrase = true }
      }
      file.parentFile.mkdirs()
      file.writeText(gson.toJson(stored))
    }
  }

  internal companion object {
    private val passwordSafe = ConcurrentHashMap<String, SshUiData>()
    private val gson = Gson()
    private val file get() = File(PathManager.getConfigPath(), "ssh-password-safe.json")

    private fun readStored(): MutableMap<String, SshUiData> =
      if (!file.exists()) mutableMapOf()
      else gson.fromJson(file.readText(), object : TypeToken<MutableMap<String, SshUiData>>() {}.type)

    /** What was saved for [key], or empty data. */
    fun load(key: String): SshUiData = passwordSafe[key] ?: synchronized(Companion) { readStored()[key] } ?: SshUiData(key)
  }
}
