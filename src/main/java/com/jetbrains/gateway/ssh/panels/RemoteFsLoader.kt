package com.jetbrains.gateway.ssh.panels

/**
 * Gives the remote path completion the listing below a typed folder.
 */
internal class RemoteFsLoader(private val panel: LocateRemoteProjectPanel) : suspend (String, Boolean) -> List<String> {
  override suspend fun invoke(path: String, foldersOnly: Boolean): List<String> = panel.listFilesAndDirsOnRemote(path, foldersOnly)
}
