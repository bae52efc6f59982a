package com.jetbrains.gateway.ssh

/** The remote host's system as guessed from `uname`. */
data class DeployTargetOS(val osKind: OSKind, val osArch: OSArch) {
  enum class OSKind { Linux, MacOs, Windows, Unknown }
  enum class OSArch { X86_64, Aarch64, X86, Arm, Unknown }
}
