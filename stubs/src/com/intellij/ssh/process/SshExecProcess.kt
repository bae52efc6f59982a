// Stand-in for the host SSH library's remote process: a JSch exec channel seen as a Process. Output
// is kept in memory as it comes, so a caller may read it after the end.
package com.intellij.ssh.process

import com.intellij.ssh.SshException
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSchException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

class SshExecProcess internal constructor(private val channel: ChannelExec, redirectErrorStream: Boolean) : Process() {
  private val stdout = Buffer()
  private val stderr = Buffer()
  private val stdin: OutputStream = channel.outputStream

  init {
    channel.setOutputStream(stdout.sink)
    if (redirectErrorStream) {
      channel.setExtOutputStream(stdout.sink, true)
      stderr.close()
    }
    else channel.setExtOutputStream(stderr.sink)
    try {
      channel.connect()
    }
    catch (e: JSchException) {
      throw SshException(e.message, e)
    }
  }

  override fun getOutputStream(): OutputStream = stdin
  override fun getInputStream(): InputStream = stdout.source
  override fun getErrorStream(): InputStream = stderr.source

  override fun waitFor(): Int {
    while (!channel.isClosed) Thread.sleep(20)
    return channel.exitStatus
  }

  override fun waitFor(timeout: Long, unit: TimeUnit): Boolean {
    val deadline = System.nanoTime() + unit.toNanos(timeout)
    while (!channel.isClosed) {
      if (System.nanoTime() > deadline) return false
      Thread.sleep(20)
    }
    return true
  }

  override fun exitValue(): Int {
    if (!channel.isClosed) throw IllegalThreadStateException("Remote process has not exited")
    return channel.exitStatus
  }

  override fun isAlive(): Boolean = !channel.isClosed

  override fun destroy() {
    channel.disconnect()
  }

  /** Bytes written by the session thread, read by the caller; never blocks the writer. */
  private class Buffer {
    private var bytes = ByteArray(8192)
    private var start = 0
    private var end = 0
    private var closed = false
    private val lock = Object()

    fun close() = synchronized(lock) { closed = true; lock.notifyAll() }

    val sink = object : OutputStream() {
      override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

      override fun write(b: ByteArray, off: Int, len: Int) = synchronized(lock) {
        if (end + len > bytes.size) {
          val kept = end - start
          val grown = if (kept + len > bytes.size) ByteArray(maxOf(bytes.size * 2, kept + len)) else bytes
          System.arraycopy(bytes, start, grown, 0, kept)
          bytes = grown; start = 0; end = kept
        }
        System.arraycopy(b, off, bytes, end, len)
        end += len
        lock.notifyAll()
      }

      override fun close() = this@Buffer.close()
    }

    val source = object : InputStream() {
      override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) == -1) -1 else one[0].toInt() and 0xff
      }

      override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
        if (len == 0) return 0
        while (start == end && !closed) lock.wait()
        if (start == end) return -1
        val n = minOf(len, end - start)
        System.arraycopy(bytes, start, b, off, n)
        start += n
        n
      }

      override fun available(): Int = synchronized(lock) { end - start }
    }
  }
}
