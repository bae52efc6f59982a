/*
 * Tracks thin clients started from a link. Each start makes a random uid and rewrites the link
 * into a local websocket URI on the built-in server port; the URI carries the uid, the link's
 * original fragment and the gateway build. The handle is stored in a concurrent map under that
 * uid, and handles with the same "cb" fragment value share one per-version context. A nested
 * lifetime owns each handle and removes it from the map when it ends.
 */
package com.jetbrains.gateway.thinClientLink

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.getApplication
import com.intellij.util.getFragmentParameters
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.ide.BuiltInServerManager
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

@Service
@ApiStatus.Experimental
class LinkedClientManager {
  /**
   * Keyed by the generated uid; an entry leaves only when its handle's nested lifetime terminates.
   */
  private val knownClients = ConcurrentHashMap<String, ThinClientHandle>()
  /**
   * Nothing here removes entries, so one context stays for each distinct build value seen.
   */
  private val perVersionContexts = ConcurrentHashMap<String, ClientVersionContext>()

  companion object {
    private val logger = Logger.getInstance(LinkedClientManager::class.java)

    fun getInstance(): LinkedClientManager {
      val serviceClass = LinkedClientManager::class.java
      return ApplicationManager.getApplication().getService(serviceClass)
             ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader})")
    }
  }

  internal fun isKnownClientUid(uid: String): Boolean {
    return knownClients.containsKey(uid)
  }

  @JvmOverloads
  fun startNewClient(
    lifetime: Lifetime,
    initialLink: URI,
    remoteIdentity: String? = null,
    onStarted: () -> Unit = {},
  ): ThinClientHandle {
    val newClientId = UUID.randomUUID().toString()
    val port = BuiltInServerManager.getInstance().port
    val rawFragment = initialLink.rawFragment
    // The extra parameters are appended after the original fragment, so a fragment "a=1&cb=X"
    // becomes "#a=1&cb=X&gtw_build=…" in the new URI.
    val replacedUri = URI.create(
      "gwws://127.0.0.1:$port/gateway/clientLink" +
      "?uid=$newClientId" +
      "#$rawFragment" +
      "&gtw_build=${ApplicationInfo.getInstance().build.asStringWithoutProductCode()}" +
      (if (remoteIdentity != null) "&remoteId=$remoteIdentity" else "")
    )
    logger.debug("Starting new linked client uid=$newClientId initialLink=$initialLink replacedUri=$replacedUri")
    // A link without a "cb" fragment parameter is grouped under "unknown".
    val clientVersion = initialLink.getFragmentParameters()["cb"] ?: "unknown"
    // If the lifetime is already terminated, nothing is registered and a CancellationException is
    // thrown.
    val newClientState = lifetime.executeIfAlive {
      val perVersionContext = perVersionContexts.getOrPut(clientVersion) {
        ClientVersionContext(clientVersion)
      }
      val clientStateLifetimeDef = lifetime.createNested()
      val newClientState = ThinClientHandle(newClientId, clientStateLifetimeDef, replacedUri, perVersionContext)
      knownClients[newClientId] = newClientState
      clientStateLifetimeDef.onTermination {
        logger.debug("Linked client $newClientId lifetime terminated, removing")
        knownClients.remove(newClientId)
      }
      newClientState
    } ?: throw CancellationException()

    newClientState.updateJoinLink(initialLink, false)

    // In internal, non-test runs a SNAPSHOT client is not launched; the handle only starts pinging
    // and onStarted is not passed on.
    if (!getApplication().isUnitTestMode && clientVersion.contains("SNAPSHOT") && getApplication().isInternal) {
      logger.info("Not launching SNAPSHOT client for link $replacedUri")
      newClientState.startPingingClient()
    }
    else {
      newClientState.onClientLaunch(onStarted)
    }
    return newClientState
  }

  internal fun getState(uid: String?): ThinClientHandle? {
    // A null uid returns null without reading the map.
    return if (uid != null) knownClients[uid] else null
  }
}
