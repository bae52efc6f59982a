// Stand-in for the host SSH library's configs: the Host entries of an OpenSSH config file,
// ~/.ssh/config unless the system property ssh.config.file names another.
package com.intellij.ssh.config.unified

import com.intellij.remote.RemoteCredentials
import com.jcraft.jsch.OpenSSHConfig
import java.io.File

class SshConfig(val id: String, val host: String, val port: Int, val username: String, private val file: File) {
  val name: String get() = id

  fun copyToCredentials(): RemoteCredentials = RemoteCredentials(host, port, username, id, file)

  override fun toString(): String = "$username@$host:$port ($id)"
}

class SshConfigManager private constructor() {
  companion object {
    private val instance = SshConfigManager()

    @JvmStatic
    fun getInstance(@Suppress("UNUSED_PARAMETER") project: Any?): SshConfigManager = instance
  }

  private val file: File
    get() = File(System.getProperty("ssh.config.file") ?: "${System.getProperty("user.home")}/.ssh/config")

  /** Read again on each call, so edits of the file show at once. Host patterns are skipped. */
  val configs: List<SshConfig>
    get() {
      val file = file
      if (!file.isFile) return emptyList()
      val parsed = OpenSSHConfig.parseFile(file.path)
      val names = file.readLines()
        .map { it.trim().split(Regex("[\\s=]+")) }
        .filter { it.first().equals("Host", ignoreCase = true) }
        .flatMap { it.drop(1) }
        .filter { name -> name.none { it in "*?!" } }
        .distinct()
      return names.map { name ->
        val entry = parsed.getConfig(name)
        SshConfig(name, entry.hostname ?: name, entry.port.takeIf { it > 0 } ?: 22,
                  entry.user ?: System.getProperty("user.name"), file)
      }
    }

  fun findConfigById(id: String): SshConfig? = configs.firstOrNull { it.id == id }
}
