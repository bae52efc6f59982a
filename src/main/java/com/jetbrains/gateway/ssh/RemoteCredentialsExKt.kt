/*
 * Runs shell commands on a remote host reached through RemoteCredentials and builds host probes,
 * downloads, content-length checks and port forwarding on top of them. Most commands go through
 * execCmd or execCmdAssertSucceed. These wrap the command for the user's login shell via
 * getShellAgnosticCommandline and getShell, then run it in execCmdRaw over an SSH exec channel.
 * Host facts such as tools, home, OS and temp directory are delegated to CachedCommand, which gets
 * a command string and a lambda that turns the command's result into a value. Every execution
 * blocks the calling thread until exit or timeout, so it must not run on the dispatch thread.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.remote.RemoteCredentials
import com.intellij.remoteDev.util.onTerminationOrNow
import com.intellij.ssh.SshTunnelAlreadyRegisteredException
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.process.SshExecProcess
import com.intellij.util.getApplication
import com.jetbrains.gateway.ssh.RemoteCredentialsEx.execOutputRegex
import com.jetbrains.gateway.ssh.RemoteCredentialsEx.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.io.InputStream
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * Default wait for one remote command: 10 000 ms.
 */
const val TimeoutMs = 10 * 1000L
/**
 * Fallback size of 1 GiB, returned by getContentLength when no length can be parsed from the
 * response.
 */
private const val DefaultBackendSize = 1024 * 1024 * 1024L

/**
 * "command -v" exits with 0 only when the tool resolves, so a zero exit code means tar is present.
 */
val RemoteCredentials.hasTar by CachedCommand("command -v tar") { credentials, command -> credentials.isReturnCodeZero(command) }
private val RemoteCredentials.hasCurl by CachedCommand("command -v curl") { credentials, command -> credentials.isReturnCodeZero(command) }
private val RemoteCredentials.hasWget by CachedCommand("command -v wget") { credentials, command -> credentials.isReturnCodeZero(command) }
/**
 * Home directory as printed by the remote shell, with trailing slashes removed by getHomeDir.
 */
val RemoteCredentials.homeDir by CachedCommand("echo ~") { credentials, command -> credentials.getHomeDir(command) }
val RemoteCredentials.guessOs by CachedCommand("uname -a") { credentials, command -> credentials.getDeployTargetOs(command) }
val RemoteCredentials.tmpDir by CachedCommand("echo \"\$TMPDIR\"") { credentials, command -> credentials.getTmpDir(command) }

/**
 * Downloads need curl or wget, and tar is needed on top of that.
 */
fun RemoteCredentials.checkRemoteDependencies(): Boolean {
  return checkRemoteDownloadDependencies() && hasTar
}

fun RemoteCredentials.checkRemoteDownloadDependencies(): Boolean {
  return hasCurl || hasWget
}

private fun RemoteCredentials.isReturnCodeZero(command: String): Boolean {
  val exitCode = execCmd(command).exitCode
  return exitCode == 0
}

/**
 * Throws on timeout or non-zero exit; "/home/u/\n" becomes "/home/u".
 */
private fun RemoteCredentials.getHomeDir(command: String): String = execCmdAssertSucceed(command).trim().trimEnd('/')

private fun RemoteCredentials.getDeployTargetOs(command: String): DeployTargetOS {
  val cmd = execCmd(command, TimeoutMs)
  // A null exit code means execCmdRaw timed out and killed the process.
  check(cmd.exitCode != null) { "Failed to determine OS in $TimeoutMs ms" }
  val output = cmd.stdout.trim()
  logger.info("Output of 'uname' command: \"$output\"")
  val windowsMarkers = listOf("windows", "cygwin", "mingw", "msys", "uname")
  val uname = output.lowercase()
  val os = when {
    // Windows markers are tested first, so "MINGW64_NT-10.0 ... x86_64" maps to Windows even
    // though later checks could also match; an output that contains "uname" is counted here too.
    windowsMarkers.any { uname.contains(it) } -> DeployTargetOS.OSKind.Windows
    uname.contains("darwin") -> DeployTargetOS.OSKind.MacOs
    uname.contains("linux") -> DeployTargetOS.OSKind.Linux
    else -> DeployTargetOS.OSKind.Unknown
  }
  // Architecture is matched independently of the OS: "Darwin host 23.0 ... arm64" gives MacOs with
  // Aarch64.
  val arch = when {
    uname.contains("x86_64") -> DeployTargetOS.OSArch.X86_64
    uname.contains("arm64") || uname.contains("aarch64") -> DeployTargetOS.OSArch.Aarch64
    uname.contains("armv7l") -> DeployTargetOS.OSArch.Arm
    else -> DeployTargetOS.OSArch.Unknown
  }
  return DeployTargetOS(os, arch)
}

private fun RemoteCredentials.getTmpDir(command: String): String {
  val cmd = execCmd(command)
  val defaultTmpDir = "/tmp"
  if (cmd.exitCode == null) {
    logger.warn("Failed to get TMPDIR in $TimeoutMs ms, falling back to $defaultTmpDir")
    return defaultTmpDir
  }
  if (cmd.exitCode != 0) {
    logger.warn("Got non-zero exit code while trying to determine TMPDIR, falling back to $defaultTmpDir")
    return defaultTmpDir
  }
  // Trailing newline and slashes are trimmed, so "/var/tmp/\n" becomes "/var/tmp".
  val dir = cmd.stdout.trimEnd('\n', '\r', '/')
  // An unset TMPDIR echoes an empty line, which falls back to /tmp.
  if (dir.isBlank()) return defaultTmpDir
  return dir
}

fun RemoteCredentials.downloadFile(
  lifetime: Lifetime,
  downloadLink: String,
  downloadLocation: String,
  progressIndicator: ProgressIndicator?,
  timeoutMs: Long = 10 * 60 * 1000) {
  logger.info("Downloading $downloadLink on $host")
  // Parsed only for validation; a malformed link throws IllegalArgumentException before anything
  // runs remotely.
  URI.create(downloadLink)
  check(checkRemoteDownloadDependencies()) {
    "Remote host should have (\"curl\" or \"wget\") binaries"
  }
  val stopProgressUpdate = AtomicBoolean(false)
  if (progressIndicator != null) {
    // Fake progress: 100 steps of 0.01, each followed by timeoutMs / 100 (6 s with the 10 minute
    // default), so the fraction nears 1.0 around the timeout. The loop stops early once the
    // finally block sets the flag.
    lifetime.launchLongBackground {
      for (i in 0..99) {
        progressIndicator.fraction += 0.01
        delay(timeoutMs / 100)
        if (stopProgressUpdate.get()) break
      }
    }
  }
  try {
    val attempts = 3
    var attempt = 1
    // Turns one download attempt into null on success or the thrown Throwable, so the loop can
    // decide whether to retry.
    val downloadOrException = {
      try {
        downloadOnce(downloadLocation, downloadLink, timeoutMs)
        null
      }
      catch (t: Throwable) {
        t
      }
    }
    while (!lifetime.isNotAlive) {
      val downloadException = downloadOrException()
      when {
        downloadException == null -> return
        // ControlFlowException is rethrown at once instead of retried. The third failure is also
        // rethrown, giving at most three attempts.
        downloadException is ControlFlowException || attempt == attempts -> throw downloadException
        else -> {/* retry */ }
      }
      if (attempt == attempts) break
      attempt++
    }
    // Reached only when the lifetime is no longer alive, before the download succeeds.
    error("User cancelled the download")
  } finally {
    stopProgressUpdate.set(true)
  }
}

private fun RemoteCredentials.downloadOnce(downloadLocation: String, downloadLink: String, timeoutMs: Long) {
  logger.info("Trying to download $downloadLink once on $host")
  val quotedLocation = quoteRemoteArgument(downloadLocation)
  val quotedLink = quoteRemoteArgument(downloadLink)
  if (hasCurl) {
    // With -f, HTTP errors give a non-zero exit, which execCmdAssertSucceed turns into
    // RemoteCommandException. -L follows redirects and -sS hides progress but keeps error text.
    execCmdAssertSucceed("curl -fSsL --output $quotedLocation $quotedLink", timeoutMs)
  } else if (hasWget) {
    execCmdAssertSucceed("wget -O $quotedLocation $quotedLink", timeoutMs)
  }
}

// Single-quotes an argument for the remote command, which is later wrapped in double quotes by getShellAgnosticCommandline
internal fun quoteRemoteArgument(value: String): String {
  // Backslash, dollar and backtick are escaped so the outer double quotes added later do not
  // expand them. Each single quote becomes '\'' so that it closes the quoted string, adds an
  // escaped quote and reopens it: it's becomes 'it'\''s'.
  val escaped = value
    .replace("\\", "\\\\")
    .replace("\$", "\\\$")
    .replace("`", "\\`")
    .replace("'", "'\\''")
  return "'$escaped'"
}

// Best effort content-length evaluation method
fun RemoteCredentials.getContentLength(downloadLink: String): Long {
  val command: String
  val lengthPrefix: String
  when {
    hasCurl -> {
      // LC_ALL=C keeps the header output in the C locale so the prefix match is predictable. -I
      // asks only for headers, and -L follows redirects, which yields one header block per hop.
      command = "env LC_ALL=C curl -sIL ${quoteRemoteArgument(downloadLink)}"
      lengthPrefix = "content-length:"
    }
    hasWget -> {
      // wget --spider prints its response summary to stderr, hence 2>&1 so it lands in the
      // captured stdout.
      command = "env LC_ALL=C wget --spider ${quoteRemoteArgument(downloadLink)} 2>&1"
      lengthPrefix = "length:"
    }
    else -> {
      error("Remote should have curl or wget")
    }
  }
  return getContentLength(command, lengthPrefix) ?: DefaultBackendSize
}

private fun RemoteCredentials.getContentLength(command: String, lengthPrefix: String): Long? {
  val commandOutput = execCmdAssertSucceed(command)
  // Lines are lowercased before matching, so "Content-Length: 987" and "Length: 12345 (12K)
  // [application/octet-stream]" both match their prefix.
  val lengthLines = commandOutput.trim().split('\n').map { line -> line.lowercase().trim() }.filter { line -> line.startsWith(lengthPrefix) }
  if (lengthLines.isEmpty()) {
    logger.warn("Response don't have length line. command: \'$command\', output: \'$commandOutput\'")
    return null
  }
  // get last entry from hopped response
  val segments = lengthLines.last().split(' ').filter { !it.isBlank() }
  if (segments.size < 2) {
    logger.warn("Failed to parse content length. command: \'$command\', output: \'$commandOutput\'")
    return null
  }
  val length = segments[1].toLongOrNull()
  if (length == null) {
    logger.warn("Failed to parse content length. command: \'$command\', output: \'$commandOutput\'")
    return null
  }
  return length
}


// Throws RemoteCommandException if `cmd` returns non-zero exit code, IllegalStateException if it takes longer than `timeoutMs`.
fun RemoteCredentials.execCmdAssertSucceed(cmd: String, timeoutMs: Long = TimeoutMs, verbose: Boolean = true): String {
  // Stderr stays separate (redirectErrorStream = false), so only the command's stdout is returned.
  val execResult = execCmd(cmd, timeoutMs, false, verbose)
  val exitCode = execResult.exitCode
  val output = execResult.stdout
  if (exitCode == null) throw IllegalStateException("Command \"$cmd\" didn't finish in due time (${timeoutMs} milliseconds)")
  if (exitCode != 0) throw RemoteCommandException("Command \"$cmd\" failed with exit code ${execResult.exitCode}", cmd, execResult)
  return output
}

fun RemoteCredentials.execCmdGetSshProcess(command: String): SshExecProcess {
  // No output markers here, because the caller gets the live process and reads its streams itself.
  val cmd = getShellAgnosticCommandline(command, false)
  logger.info("Providing '$cmd' SshExecProcess")
  return connectionBuilder().execBuilder(cmd).execute()
}

fun RemoteCredentials.execCmd(
  command: String,
  timeoutMs: Long = TimeoutMs,
  redirectErrorStream: Boolean = false,
  verbose: Boolean = true
): RemoteCredentialsExecResult {
  val cmd = getShellAgnosticCommandline(command, true)
  val executionResult = execCmdRaw(cmd, timeoutMs, redirectErrorStream, verbose)
  // The marker printed ahead of the command lets group 1 of execOutputRegex pick the command's own
  // output out of stdout. If nothing matches, the command is run a second time without the marker
  // and that raw result is returned.
  val capturedOutput = execOutputRegex.find(executionResult.stdout)?.groupValues?.get(1)
  if (capturedOutput != null) {
    return RemoteCredentialsExecResult(executionResult.exitCode, capturedOutput, executionResult.stderr)
  }
  else {
    logger.warn("Failed to parse output markers from $cmd, stdout=${executionResult.stdout}")
    return execCmdRaw(getShellAgnosticCommandline(command, false), timeoutMs, redirectErrorStream, verbose)
  }
}

// Wraps a POSIX command as `<shell> -lc "<command>"` for the user's login shell.
// Fish gets "; and " instead of " && ", csh and unknown shells are rejected.
fun RemoteCredentials.getShellAgnosticCommandline(command: String, appendOutputMarkers: Boolean): String{
  // Example: "echo hi && ls" under bash becomes /bin/bash -lc "printf REMOTE_EXEC_OUTPUT_MARKER_;
  // echo hi && ls". Under fish the && becomes "; and ".
  logger.debug("Transforming '${command}' into shell-agnostic syntax")
  // Command modifications acquire access to StringBuilder more than once, so cmdBuilder StringBuilder is used
  val cmdBuilder = StringBuilder(command)

  fun replaceAll(from: String, to: String) {
    // After each replacement the search resumes past the inserted text, so a replacement that
    // contains from cannot loop forever.
    var index = cmdBuilder.indexOf(from)
    while (index != -1) {
      cmdBuilder.replace(index, index + from.length, to)
      index += to.length
      index = cmdBuilder.indexOf(from, index)
    }
  }

  val shell = getShell()
  if (shell.type == RemoteCredentialsShellType.UNKNOWN || shell.type == RemoteCredentialsShellType.CSH){
    throw UnsupportedShellException(shell)
  }

  val singleQuote = "'"
  val doubleQuote = "\""

  val hasDoubleQuotes = command.contains(doubleQuote)
  val hasSingleQuotes = command.contains(singleQuote)
  // The whole command is wrapped in one kind of quote, so it can contain single or double quotes
  // but not both.
  check(!(hasDoubleQuotes && hasSingleQuotes)) { "Mix of quotes inside cmd, can't properly escape this." }
  val quoteToUse = when {
    hasDoubleQuotes -> singleQuote
    hasSingleQuotes -> doubleQuote
    else -> doubleQuote
  }
  val printMarker = "printf REMOTE_EXEC_OUTPUT_MARKER_"
  if (appendOutputMarkers) {
    cmdBuilder.insert(0,"$printMarker; ")
  }

  if (shell.type == RemoteCredentialsShellType.FISH){
    replaceAll(" && ", "; and ")
  }

  // Quoting and the shell prefix come last so that the marker and the fish rewrite end up inside
  // the quoted -lc argument.
  cmdBuilder.append(quoteToUse)
  cmdBuilder.insert(0, quoteToUse)
  cmdBuilder.insert(0, "${shell.executable} -lc ")
  val shellAgnosticCmd = cmdBuilder.toString()
  logger.debug("'${command}' will be executed as '${shellAgnosticCmd}'")
  return shellAgnosticCmd
}

fun RemoteCredentials.getShell(): RemoteCredentialsShell {
  // Decided by the path suffix: "/usr/bin/fish" gives FISH, "/bin/tcsh" gives CSH, and anything
  // else such as "/bin/zsh" gives POSIX.
  fun getTypeFromPath(path: String):RemoteCredentialsShellType =
    if (path.endsWith("fish", ignoreCase = true))
      RemoteCredentialsShellType.FISH
    else if (path.endsWith("csh", ignoreCase = true))
      RemoteCredentialsShellType.CSH
    else
      RemoteCredentialsShellType.POSIX

  fun execCmdRawOrNull(command: String): String?{
    // Uses execCmdRaw directly rather than execCmd, because execCmd calls
    // getShellAgnosticCommandline, which calls this function again.
    return execCmdRaw(command, redirectErrorStream = true, verbose = false).let {
      if (it.exitCode == 0) it.stdout.trim() else null
    }
  }
  // Probes run in order, and the first non-blank answer wins: $SHELL, then the path of $0, then
  // the csh-style $shell, then fish's own executable found via /proc.
  val shellEnvVar = execCmdRawOrNull("echo \$SHELL")
  if (!shellEnvVar.isNullOrBlank()){
    return RemoteCredentialsShell(shellEnvVar, getTypeFromPath(shellEnvVar))
  }
  val shellFromBashSpecialParameter = execCmdRawOrNull("command -v \$0")
  if (!shellFromBashSpecialParameter.isNullOrBlank()){
    return RemoteCredentialsShell(shellFromBashSpecialParameter, getTypeFromPath(shellFromBashSpecialParameter))
  }
  // Lowercase variant sometimes exists
  val shellLowercaseEnvVar = execCmdRawOrNull("echo \$shell")
  if (!shellLowercaseEnvVar.isNullOrBlank()){
    return RemoteCredentialsShell(shellLowercaseEnvVar, getTypeFromPath(shellLowercaseEnvVar))
  }
  val fishVersion = execCmdRawOrNull("echo \$FISH_VERSION")
  if (!fishVersion.isNullOrBlank()){
    // Uses fish syntax (set, %self, "; and") because only a fish shell reaches this branch with
    // FISH_VERSION set.
    val fishFromProc = execCmdRawOrNull("set IJ_SSH_PID %self; and readlink -f /proc/\$IJ_SSH_PID/exe")
    if (!fishFromProc.isNullOrBlank()){
      return RemoteCredentialsShell(fishFromProc, RemoteCredentialsShellType.FISH)
    }
  }
  logger.warn("Failed to detect user shell, falling back to /bin/sh")
  return RemoteCredentialsShell("/bin/sh", RemoteCredentialsShellType.POSIX)
}

fun RemoteCredentials.execCmdRaw(
  cmd: String,
  timeoutMs: Long = TimeoutMs,
  redirectErrorStream: Boolean,
  verbose: Boolean
): RemoteCredentialsExecResult {
  // Blocks until the remote command exits or timeoutMs passes, so it is rejected on the dispatch
  // thread.
  getApplication().assertIsNonDispatchThread()
  val logInfo: (String) -> Unit = if (verbose) { message -> logger.info(message) } else { message -> logger.debug(message) }
  val startTime = System.currentTimeMillis()
  RemoteCredentialsEx.logger.debug("Executing on remote host: $cmd")
  val process = connectionBuilder()
    .execBuilder(cmd)
    .execute(redirectErrorStream = redirectErrorStream)

  // On timeout the process is killed and the exit code is null, which callers read as "did not
  // finish".
  val exited = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
  if (!exited) {
    process.destroyForcibly()
    return RemoteCredentialsExecResult(null, "", "")
  }
  val returnCode = process.exitValue()
  val takenTime = System.currentTimeMillis() - startTime
  logInfo("Command \"$cmd\" was executed in $takenTime ms")
  // Both streams are read only after exit and only up to what available() reports.
  val stderr = process.errorStream.readAllAvailableBuffer()
  if (stderr.isNotEmpty()) {
    RemoteCredentialsEx.logger.warn("Command stderr for '$cmd': \"$stderr\"")
  }
  val stdout = process.inputStream.readAllAvailableBuffer()
  if (returnCode == 0) {
    logInfo("execCmd for '$cmd' exited normally with exit code '$returnCode' ")
    RemoteCredentialsEx.logger.debug("Command output for '$cmd': \"$stdout\"")
  }
  else {
    RemoteCredentialsEx.logger.warn("execCmd for '$cmd' exited with non-zero exit code '$returnCode'")
    RemoteCredentialsEx.logger.warn("Command output for '$cmd': \"$stdout\"")
    RemoteCredentialsEx.logger.warn("Stderr for '$cmd': \"$stderr\"")
  }
  return RemoteCredentialsExecResult(returnCode, stdout, stderr)
}

/**
 * @param remotePort - port on remote host
 * @param preferredLocalPort - port that we would like to use locally, is used only if session.addLocalTunnel(preferredLocalPort, "127.0.0.1", remotePort) is allowed
 * @return actual local port that can be (and is) used for local access of the remote port.
 */
fun RemoteCredentials.forwardPort(lifetime: Lifetime, remotePort: Int, preferredLocalPort: Int): Int {
  // Resolves to a pair of SSH session (possibly null) and local port. Port 0 asks for a random
  // local port; otherwise the preferred port is tried.
  val (session, resultingLocalPort) = try {
    val session = connectionBuilder().connect()
    session to (if (preferredLocalPort == 0) {
      session.addLocalTunnelWithRandomLocalPort("127.0.0.1", remotePort)
    } else {
      session.addLocalTunnel(preferredLocalPort, "127.0.0.1", remotePort)
      preferredLocalPort
    })
  } catch (e: SshTunnelAlreadyRegisteredException) {
    thisLogger().warn("$preferredLocalPort is already registered, we don't control the connection and won't be able to properly reconnect")
    // An existing tunnel on that port is reused without a session, so nothing is removed when the
    // lifetime ends.
    null to (preferredLocalPort)
  } catch (e: Throwable) {
    // Any other failure retries on a fresh session with a random local port.
    val session = connectionBuilder().connect()
    session to (session.addLocalTunnelWithRandomLocalPort("127.0.0.1", remotePort))
  }
  // The tunnel is removed when the lifetime terminates, and only if this call created a session.
  onTerminationOrNow(lifetime) {
    if (session != null) {
      session.removeLocalTunnel(resultingLocalPort)
      thisLogger().info("Removed local tunnel from remote $remotePort to $resultingLocalPort")
    }
  }
  return resultingLocalPort
}

fun InputStream.readAllAvailableBuffer(): String {
  // The bytes available at call time are decoded as UTF-8.
  val bytes = readNBytes(available())
  return bytes.decodeToString()
}
