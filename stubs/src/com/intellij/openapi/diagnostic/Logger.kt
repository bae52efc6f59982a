// Stand-in for the host's logger: lines go to the host's log file (PathManager's log folder) and
// warnings and errors also to standard error.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime

class Logger private constructor(private val category: String) {
  companion object {
    private val logFile: File by lazy { File(PathManager.getLogPath(), "idea.log").apply { parentFile.mkdirs() } }
    /**
     * Debug and trace are switched on for every category at once by setting the system property
     * host.log.debug to any value, whereas the host sets them per category.
     */
    private val debugEnabled = System.getProperty("host.log.debug") != null

    fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
    fun getInstance(category: String): Logger = Logger(category)

    @Synchronized
    private fun write(level: String, category: String, message: String?, t: Throwable?) {
      val trace = t?.let { StringWriter().also { w -> it.printStackTrace(PrintWriter(w)) }.toString() } ?: ""
      val line = "${LocalDateTime.now()} $level - $category - $message\n$trace"
      logFile.appendText(line)
      if (level == "WARN" || level == "ERROR") System.err.print(line)
    }
  }

  val isDebugEnabled: Boolean get() = debugEnabled
  /**
   * Trace follows the debug switch here, and trace() writes at DEBUG; the host treats trace as its
   * own, finer level.
   */
  val isTraceEnabled: Boolean get() = debugEnabled

  fun debug(message: String?) { if (debugEnabled) write("DEBUG", category, message, null) }
  fun debug(message: String?, t: Throwable?) { if (debugEnabled) write("DEBUG", category, message, t) }
  fun trace(message: String?) = debug(message)
  fun info(message: String?) = write("INFO", category, message, null)
  fun info(message: String?, t: Throwable?) = write("INFO", category, message, t)
  fun warn(message: String?) = write("WARN", category, message, null)
  fun warn(message: String?, t: Throwable?) = write("WARN", category, message, t)
  fun warn(t: Throwable) = write("WARN", category, t.message, t)
  fun error(message: String?) = write("ERROR", category, message, null)
  fun error(message: String?, t: Throwable?) = write("ERROR", category, message, t)
  fun error(t: Throwable) = write("ERROR", category, t.message, t)
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun Any.thisLogger(): Logger = Logger.getInstance(javaClass)

/** Exceptions that steer control flow and are rethrown rather than logged. */
interface ControlFlowException
