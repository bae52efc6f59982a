package com.jetbrains.gateway.thinClientLink

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.net.URI

/**
 * One thin client started by [LinkedClientManager]: [link] is the local client-link address the
 * client is launched with, and [joinLink] the backend's join link that the client-link handler
 * serves to it. Ending [lifetime] stops the client.
 */
class ThinClientHandle(
  val uid: String,
  private val lifetimeDefinition: LifetimeDefinition,
  val link: URI,
  internal val versionContext: ClientVersionContext,
) {
  companion object {
    private val logger = Logger.getInstance(ThinClientHandle::class.java)

    /** A handle whose lifetime is already over, for a connection that was not made. */
    val terminated = ThinClientHandle("", LifetimeDefinition().apply { terminate() }, URI.create("gwws://terminated"),
                                      ClientVersionContext("unknown"))
  }

  val lifetime: Lifetime get() = lifetimeDefinition.lifetime
  private val launches = SequentialLifetimes(lifetime)

  @Volatile
  var joinLink: URI? = null
    private set

  /** Turns a backend's join link into one the client reaches; a client over an SSH tunnel forwards its port. */
  internal var joinLinkForwarder: (URI) -> URI = { it }

  fun close() = lifetimeDefinition.terminate()

  /** The client reads the new link the next time it asks the client-link handler. */
  fun updateJoinLink(uri: URI, notifyClient: Boolean) {
    joinLink = joinLinkForwarder(uri)
    if (notifyClient) logger.info("Join link of client $uid changed to $uri")
  }

  /** For a client that is not launched from here: it is only expected to ask for its link. */
  fun startPingingClient() {
    logger.info("Waiting for client $uid to be started with $link")
  }

  /** Launches the client process for [link] on a pooled thread, then calls [onStarted]. */
  fun onClientLaunch(onStarted: () -> Unit) {
    val launchLifetime = launches.next().lifetime
    Thread({
      try {
        versionContext.launch(launchLifetime, link)
        onStarted()
      }
      catch (t: Throwable) {
        logger.warn("Failed to launch client $uid", t)
        close()
      }
    }, "Thin client launcher $uid").start()
  }

  /** Stops the running client and launches a new one on [joinLink]. */
  fun restart(joinLink: String) {
    updateJoinLink(URI.create(joinLink), true)
    onClientLaunch {}
  }

  fun notifyReconnect() {
    logger.info("Client $uid is reconnecting")
  }
}
