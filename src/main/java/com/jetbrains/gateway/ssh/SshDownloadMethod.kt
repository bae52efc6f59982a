package com.jetbrains.gateway.ssh

/**
 * How the backend archive reaches the remote host: the host downloads it from a link, or it is
 * uploaded from a local file over SFTP.
 */
enum class SshDownloadMethod {
  CustomizedLink,
  SftpUpload
}
