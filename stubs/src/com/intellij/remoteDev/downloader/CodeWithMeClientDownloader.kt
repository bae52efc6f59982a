// Stand-in for the host's thin-client downloader: the thin client stand-in (stubs/thin-client,
// on the classpath as thin-client/) is unpacked into a cache folder per build, and launched with
// a link for as long as a lifetime lives.
package com.intellij.remoteDev.downloader

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object CodeWithMeClientDownloader {
  private const val CLIENT_SCRIPT = "bin/thin-client.py"

  /** The client folder of [buildNumber] and the runtime it runs on. */
  fun downloadClientAndJdk(buildNumber: String): Pair<Path, Path> {
    val clientDir = Paths.get(PathManager.getSystemPath(), "thin-clients", buildNumber)
    val script = clientDir.resolve(CLIENT_SCRIPT)
    if (!Files.exists(script)) {
      Files.createDirectories(script.parent)
      javaClass.classLoader.getResourceAsStream("thin-client/$CLIENT_SCRIPT")!!.use { Files.copy(it, script) }
    }
    return clientDir to Paths.get(System.getProperty("java.home"))
  }

  fun downloadClientAndJdk(buildNumber: String, indicator: ProgressIndicator): Pair<Path, Path> =
    downloadClientAndJdk(buildNumber).also { indicator.fraction = 1.0 }

  /** The client of [buildNumber]; this stand-in runs on the host's own runtime whatever [runtimeVersion] names. */
  fun downloadClientAndJdk(buildNumber: String, @Suppress("UNUSED_PARAMETER") runtimeVersion: String, indicator: ProgressIndicator) =
    downloadClientAndJdk(buildNumber, indicator)

  /** Starts the client on [url]; it logs into [logDir]. */
  fun launchClient(lifetime: Lifetime, clientAndJdk: Pair<Path, Path>, logDir: String, url: String): Process {
    val process = ProcessBuilder("python3", clientAndJdk.first.resolve(CLIENT_SCRIPT).toString(), url, logDir)
      .redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(Paths.get(logDir).also { Files.createDirectories(it) }.resolve("launcher.log").toFile()))
      .start()
    val hook = Thread { process.destroy() }
    Runtime.getRuntime().addShutdownHook(hook)
    lifetime.onTermination {
      process.destroy()
      runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
    }
    return process
  }
}
