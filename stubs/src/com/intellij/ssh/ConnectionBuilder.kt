// Stand-in for the host SSH library's connections: exec processes, local tunnels and SFTP over one
// JSch session per credentials, resolved from the OpenSSH config file.
package com.intellij.ssh

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.process.SshExecProcess
import com.intellij.ssh.ui.SshPasswordPrompt
import com.intellij.ssh.ui.unified.SshUiData
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.OpenSSHConfig
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.UserInfo
import java.io.Closeable
import java.io.File
import java.nio.file.Paths

open class SshException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

class SshTunnelAlreadyRegisteredException(message: String?) : SshException(message)

class SftpChannelNoSuchFileException(path: String) : RuntimeException("No such file: $path")

@Suppress("UNUSED_PARAMETER")
fun RemoteCredentials.connectionBuilder(project: Any? = null, indicator: ProgressIndicator? = null): ConnectionBuilder =
  ConnectionBuilder(this)

class ConnectionBuilder internal constructor(private val credentials: RemoteCredentials) {
  fun execBuilder(command: String): ExecBuilder = ExecBuilder(credentials, command)

  fun connect(): SshConnection = SshConnection(Sessions.get(credentials))

  fun openSftpChannel(): SftpChannel {
    val channel = Sessions.get(credentials).openChannel("sftp") as ChannelSftp
    wrap { channel.connect() }
    return SftpChannel(channel)
  }
}

class ExecBuilder internal constructor(private val credentials: RemoteCredentials, private val command: String) {
  fun execute(redirectErrorStream: Boolean = false): SshExecProcess {
    val channel = Sessions.get(credentials).openChannel("exec") as ChannelExec
    channel.setCommand(command)
    return SshExecProcess(channel, redirectErrorStream)
  }
}

class SshConnection internal constructor(private val session: Session) {
  fun addLocalTunnel(localPort: Int, host: String, remotePort: Int) {
    wrap { session.setPortForwardingL("127.0.0.1", localPort, host, remotePort) }
  }

  /** Returns the local port the system picked. */
  fun addLocalTunnelWithRandomLocalPort(host: String, remotePort: Int): Int =
    wrap { session.setPortForwardingL("127.0.0.1", 0, host, remotePort) }

  fun removeLocalTunnel(localPort: Int) {
    wrap { session.delPortForwardingL("127.0.0.1", localPort) }
  }
}

/** Closing it ends the channel only; the session stays open for the others that share it. */
class SftpChannel internal constructor(private val channel: ChannelSftp) : Closeable {
  override fun close() = channel.disconnect()

  /** Copies the local file at [localPath] to [remotePath]. */
  fun uploadFile(localPath: String, remotePath: String) {
    try { channel.put(localPath, remotePath) }
    catch (e: SftpException) { throw SshException(e.message, e) }
  }

  /** The names in the remote folder [path]; folders end with "/". */
  fun list(path: String): List<String> =
    wrap { channel.ls(path) }.filterIsInstance<ChannelSftp.LsEntry>().filter { it.filename != "." && it.filename != ".." }
      .map { if (it.attrs.isDir) it.filename + "/" else it.filename }

  /** Copies a remote file, or a remote folder with all it holds, to [localPath]. */
  fun downloadFileOrDir(remotePath: String, localPath: String) {
    val attrs = try { channel.stat(remotePath) }
    catch (e: SftpException) {
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) throw SftpChannelNoSuchFileException(remotePath)
      throw SshException(e.message, e)
    }
    if (!attrs.isDir) {
      File(localPath).parentFile?.mkdirs()
      channel.get(remotePath, localPath)
      return
    }
    File(localPath).mkdirs()
    for (entry in channel.ls(remotePath).filterIsInstance<ChannelSftp.LsEntry>()) {
      if (entry.filename == "." || entry.filename == "..") continue
      downloadFileOrDir("$remotePath/${entry.filename}", File(localPath, entry.filename).path)
    }
  }
}

private fun <T> wrap(action: () -> T): T =
  try { action() }
  catch (e: SftpException) { throw SshException(e.message, e) }
  catch (e: JSchException) {
    if (e.message?.contains("already registered") == true) throw SshTunnelAlreadyRegisteredException(e.message)
    throw SshException(e.message, e)
  }

/** One connected session per credentials, opened again when it dropped. */
private object Sessions {
  private val sessions = HashMap<RemoteCredentials, Session>()

  @Synchronized
  fun get(credentials: RemoteCredentials): Session {
    sessions[credentials]?.takeIf { it.isConnected }?.let { return it }
    val jsch = JSch()
    jsch.configRepository = OpenSSHConfig.parseFile(credentials.configFile.path)
    File(System.getProperty("user.home"), ".ssh/known_hosts").takeIf { it.isFile }?.let { jsch.setKnownHosts(it.path) }
    val session = wrap { jsch.getSession(credentials.userName, credentials.configName, credentials.port) }
    session.userInfo = Prompting(credentials)
    wrap { session.connect(30_000) }
    sessions[credentials] = session
    return session
  }
}

/**
 * Gives JSch a password or passphrase: first what the password safe holds, then what the
 * registered [SshPasswordPrompt] asks from the user.
 */
private class Prompting(private val credentials: RemoteCredentials) : UserInfo {
  private val data = SshUiData.load(credentials.configName)
  private var savedPasswordTried = false
  private var savedPassphraseTried = false

  private fun ask(request: SshPasswordPrompt.Request): Boolean {
    val application = ApplicationManager.getApplication()
    if (!application.hasService(SshPasswordPrompt::class.java)) return false
    return application.getService(SshPasswordPrompt::class.java).prompt(credentials.host, request, data)
  }

  override fun getPassword(): String? = data.password
  override fun getPassphrase(): String? = data.passphrase

  override fun promptPassword(message: String?): Boolean {
    if (data.authType == AuthType.PASSWORD && data.password != null && !savedPasswordTried) {
      savedPasswordTried = true
      return true
    }
    savedPasswordTried = true
    return ask(SshPasswordPrompt.Request.Password) && data.password != null
  }

  override fun promptPassphrase(message: String?): Boolean {
    if (data.passphrase != null && !savedPassphraseTried) {
      savedPassphraseTried = true
      return true
    }
    savedPassphraseTried = true
    // JSch asks "Passphrase for <key file>".
    val at = message?.indexOf("passphrase for ", ignoreCase = true) ?: -1
    val keyFile = if (at >= 0) message!!.substring(at + "passphrase for ".length).trim() else data.privateKeyFile ?: ""
    return ask(SshPasswordPrompt.Request.Key(Paths.get(keyFile))) && data.passphrase != null
  }

  /**
   * Every question gets no here; when JSch asks whether to trust a host key it does not know, that
   * refuses the host, where the host library asks the user.
   */
  override fun promptYesNo(message: String?): Boolean = false

  override fun showMessage(message: String?) {}
}
