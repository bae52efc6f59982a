package com.jetbrains.gateway.ssh

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ssh.connectionBuilder
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.File
import java.security.MessageDigest

/**
 * Brings the backend's tar.gz archive onto the remote host. [downloadHash] names the folder the
 * archive is unpacked into: the archive's name and a short hash of where it comes from.
 */
interface RemoteHostBackendDownloader {
  val downloadHash: String

  /** Puts the archive at [tarGzLocation] on the host; [availableSpace] is the free space there, in bytes. */
  fun downloadTarGzOnRemote(lifetime: Lifetime, executor: SshCommandsExecutor, tarGzLocation: String, availableSpace: Long,
                            indicator: ProgressIndicator)
}

private fun downloadHashOf(source: String): String {
  val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
  return source.substringAfterLast('/').removeSuffix(".tar.gz") + "-" + digest.take(4).joinToString("") { "%02x".format(it) }
}

/** The remote host downloads the archive from [link] itself. */
class LinkRemoteHostDownloader(private val link: String) : RemoteHostBackendDownloader {
  override val downloadHash: String = downloadHashOf(link)

  override fun downloadTarGzOnRemote(lifetime: Lifetime, executor: SshCommandsExecutor, tarGzLocation: String, availableSpace: Long,
                                     indicator: ProgressIndicator) {
    val size = executor.rawCredentials.getContentLength(link)
    check(size < availableSpace) { "The IDE archive takes $size bytes, more than the $availableSpace bytes free on the host" }
    executor.rawCredentials.downloadFile(lifetime, link, tarGzLocation, indicator)
  }

  override fun toString() = "LinkRemoteHostDownloader($link)"
}

/** The local archive [tarGz] is uploaded to the remote host over SFTP. */
class SftpRemoteHostDownloader(private val tarGz: File) : RemoteHostBackendDownloader {
  override val downloadHash: String = downloadHashOf(tarGz.absolutePath)

  override fun downloadTarGzOnRemote(lifetime: Lifetime, executor: SshCommandsExecutor, tarGzLocation: String, availableSpace: Long,
                                     indicator: ProgressIndicator) {
    check(tarGz.length() < availableSpace) { "The IDE archive takes ${tarGz.length()} bytes, more than the $availableSpace bytes free on the host" }
    executor.rawCredentials.connectionBuilder().openSftpChannel().uploadFile(tarGz.path, tarGzLocation)
    indicator.fraction = 1.0
  }

  override fun toString() = "SftpRemoteHostDownloader($tarGz)"
}
