/*
 * Checks how LinkedClientManager starts clients for join links and serves each one its link
 * through the host's built-in HTTP server at /gateway/clientLink. ask() fetches that endpoint for
 * a uid. clientProcesses() counts live descendant processes of this JVM whose arguments mention
 * the uid, so a test can watch a client process start and stop with its lifetime.
 */
package com.jetbrains.gateway.thinClientLink

import com.jetbrains.gateway.waitFor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.jetbrains.ide.BuiltInServerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException

class LinkedClientManagerTest {
  private val manager = LinkedClientManager.getInstance()
  private val port = BuiltInServerManager.getInstance().port

  /** The client-link handler's answer for [uid]: status and body. */
  private fun ask(uid: String): Pair<Int, String> {
    val connection = URL("http://127.0.0.1:$port/gateway/clientLink?uid=$uid").openConnection() as HttpURLConnection
    val code = connection.responseCode
    // Only a 200 answer's body is read, because HttpURLConnection throws IOException when reading
    // inputStream after an error code such as 403. The 403 cases therefore compare just the
    // status.
    return code to (if (code == 200) connection.inputStream.readBytes().decodeToString() else "")
  }

  private fun clientProcesses(uid: String) =
    ProcessHandle.current().descendants().filter { it.isAlive && it.info().arguments().orElse(emptyArray()).any { a -> uid in a } }.count()

  @Test
  fun `a started client gets a local address, is served its join link, and is forgotten when its lifetime ends`() {
    val lifetime = LifetimeDefinition()
    val link = URI("tcp://127.0.0.1:5990#jt=abc&cb=231.100")
    val handle = manager.startNewClient(lifetime, link)
    // The returned link swaps the tcp address for a gwws link to the built-in server on this port,
    // carrying the uid. It keeps the original fragment and appends gtw_build.
    assertEquals("gwws://127.0.0.1:$port/gateway/clientLink?uid=${handle.uid}#jt=abc&cb=231.100&gtw_build=223.7571.203",
                 handle.link.toString())
    assertEquals(200 to link.toString(), ask(handle.uid))

    val newLink = URI("tcp://127.0.0.1:5991#jt=def&cb=231.100")
    handle.updateJoinLink(newLink, true)
    assertEquals(200 to newLink.toString(), ask(handle.uid))
    waitFor("the client process") { clientProcesses(handle.uid) == 1L }

    lifetime.terminate()
    // The client's state must be gone as soon as the lifetime terminates, while its process is
    // only waited on to exit.
    assertNull(manager.getState(handle.uid))
    assertEquals(403, ask(handle.uid).first)
    waitFor("the client process to end") { clientProcesses(handle.uid) == 0L }
  }

  @Test
  fun `clients share one version context per build, a remote identity is passed on, an unknown uid is refused`() {
    val lifetime = LifetimeDefinition()
    val a = manager.startNewClient(lifetime, URI("tcp://127.0.0.1:5990#jt=a&cb=231.200"), remoteIdentity = "host-a")
    val b = manager.startNewClient(lifetime, URI("tcp://127.0.0.1:5990#jt=b&cb=231.200"))
    val c = manager.startNewClient(lifetime, URI("tcp://127.0.0.1:5990#jt=c"))
    assertTrue(a.link.toString().endsWith("&remoteId=host-a"))
    // Clients whose links carry the same cb build share one version context. A link without cb
    // gets its own context, whose version is unknown.
    assertSame(a.versionContext, b.versionContext)
    assertNotSame(a.versionContext, c.versionContext)
    assertEquals("unknown", c.versionContext.version)
    assertEquals(403, ask("no-such-client").first)
    lifetime.terminate()
  }

  @Test
  fun `an ended lifetime starts no client`() {
    val lifetime = LifetimeDefinition().apply { terminate() }
    // A lifetime that is already terminated must make startNewClient throw CancellationException.
    assertThrows<CancellationException> { manager.startNewClient(lifetime, URI("tcp://127.0.0.1:5990#jt=abc&cb=231.300")) }
  }
}
