// Stand-in for the host SSH library's password prompt: an application service that asks the user
// for a password or key passphrase the connection lacks.
package com.intellij.ssh.ui

import com.intellij.ssh.ui.unified.SshUiData
import java.nio.file.Path

interface SshPasswordPrompt {
  sealed class Request {
    object Password : Request()
    class Key(val keyFilePath: Path) : Request()
  }

  /**
   * Called off the event thread; puts the answer into [data] and returns false when the user
   * cancelled.
   */
  fun prompt(host: String, request: Request, data: SshUiData): Boolean
}
