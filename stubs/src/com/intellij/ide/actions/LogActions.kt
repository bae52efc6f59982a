// Stand-in for the host's log actions: packing the host's log folder into a zip, and showing a
// file in the desktop's file manager.
package com.intellij.ide.actions

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object CollectZippedLogsAction {
  /** Zips the host's log folder, with what was copied into it, after [beforePacking]; the zip's path. */
  @JvmStatic
  fun packLogs(@Suppress("UNUSED_PARAMETER") project: Project?, beforePacking: () -> Unit): Path {
    beforePacking()
    val logDir = Paths.get(PathManager.getLogPath())
    val zip = Paths.get(PathManager.getSystemPath(), "logs-${SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())}.zip")
    Files.createDirectories(zip.parent)
    // Written aside and moved in place, so the zip appears only when complete.
    val partial = Paths.get("$zip.part")
    ZipOutputStream(Files.newOutputStream(partial)).use { out ->
      Files.walk(logDir).use { paths ->
        paths.filter { Files.isRegularFile(it) }.forEach { file ->
          out.putNextEntry(ZipEntry(logDir.relativize(file).toString().replace(File.separatorChar, '/')))
          Files.copy(file, out)
          out.closeEntry()
        }
      }
    }
    return Files.move(partial, zip)
  }
}

object RevealFileAction {
  private val logger = Logger.getInstance(RevealFileAction::class.java)

  /** Opens the folder of [file] in the desktop's file manager where there is one; the path is logged either way. */
  @JvmStatic
  fun openFile(file: Path) {
    logger.info("Revealing $file")
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
      runCatching { Desktop.getDesktop().open(file.parent.toFile()) }.onFailure { logger.warn("Cannot open ${file.parent}", it) }
    }
  }
}
