/*
 * Fetches release data for one product code from a remote products service, caches it for a day
 * and picks one downloadable IDE build for a deploy target. getAvailableIdes asks
 * getReleasesResponseForProductCode for the product's JSON. That method returns a cached entry or
 * makes a blocking HTTP request and stores the first element of the parsed list. getAvailableIdes
 * then scans the releases in response order and builds at most one AvailableIde, using trimSuffix
 * and getReleaseType for the display version. The cache map is shared between callers and the
 * background eviction coroutines.
 */
package com.jetbrains.gateway.ssh

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.util.application
import com.intellij.util.io.HttpRequests
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.time.delay
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.io.JsonUtil

/**
 * Top-level singleton which provides a list of available IDEs via https://data.services.jetbrains.com/products
 */
object CachingProductsJsonWrapper {
    private val logger = Logger.getInstance(CachingProductsJsonWrapper::class.java)
    /**
     * Keyed by product code; a concurrent map because eviction coroutines remove entries while
     * other threads read.
     */
    private var cachedResponse: MutableMap<String, Map<String, Any>> = ConcurrentHashMap()

    private fun getReleasesResponseForProductCode(productCode: String): Map<String, Any>? {
      // The HTTP request below blocks, so callers must be off the dispatch thread.
      application.assertIsNonDispatchThread()
      if (cachedResponse[productCode] != null) {
        return cachedResponse[productCode]
      }
      val targetUrl = "https://data.services.jetbrains.com/products?code=$productCode"
      logger.debug("Getting product list from $targetUrl")

      return try {
        HttpRequests.request(targetUrl)
          .readString()
          .let { response -> JsonUtil.nextList<Map<String, Any>>(JsonReaderEx(response)) }
          .let { listOfProductFamily ->
            if (listOfProductFamily.isEmpty()) {
              logger.warn("'$targetUrl' response is empty")
              // Non-local return from the lambda: the whole method returns null and nothing is
              // cached.
              return null
            }
            if (listOfProductFamily.size != 1) {
              // Only the first product family is kept when several come back.
              logger.warn("$targetUrl returns more than 1 list. This is strange")
            }
            cachedResponse[productCode] = listOfProductFamily[0]
            // Each successful fetch schedules its own removal one day later, on an eternal
            // lifetime.
            Lifetime.Eternal.launchNonUrgentBackground {
              // evict cache in a day
              delay(Duration.ofDays(1))
              cachedResponse.remove(productCode)
            }
          }

        cachedResponse[productCode]
      }
      catch (e: IOException) {
        logger.warn("Failed to read products from '$targetUrl'", e)
        // Only IOException is caught here; getAvailableIdes turns this null into an empty list.
        null
      }
    }
    fun getAvailableIdes(product: IntelliJPlatformProduct, deployTargetOs: DeployTargetOS): List<AvailableIde> {
      // Targets other than x86_64 always get no IDEs.
      if (deployTargetOs.osArch != DeployTargetOS.OSArch.X86_64) {
        // trivial case
        return emptyList()
      }

      val response = getReleasesResponseForProductCode(product.productCode) ?: return emptyList()
      val availableIdes: MutableList<AvailableIde> = ArrayList()

      val releases: List<Map<String, Any>> = response["releases"] as List<Map<String, Any>>
      for (release: Map<String, Any> in releases) {
        // Releases lacking a build, download link, version or type are skipped, as are builds like
        // "222.1.1" that fail the prefix check.
        val buildNumber = release["build"] as? String ?: continue
        // use 221.* builds only
        if (!buildNumber.startsWith("221.")) continue
        val downloads = release["downloads"] as? Map<String, Any> ?: continue

        // Any other OS kind ends the scan with an empty list.
        val downloadsType = when (deployTargetOs.osKind) {
          DeployTargetOS.OSKind.Linux -> "linux"
          DeployTargetOS.OSKind.MacOs -> "mac"
          DeployTargetOS.OSKind.Windows -> "windows"
          else -> return emptyList()
        }
        val download = downloads[downloadsType] as? Map<String, Any> ?: continue
        val downloadLink = download["link"] as? String ?: continue
        val version = release["version"] as? String ?: continue
        val type = release["type"] as? String ?: continue
        val printableReleaseType = release["printableReleaseType"] as? String
        // For example, version "2022.1.3-fixed" with type "eap" and no printable type gives
        // "2022.1.3 EAP".
        val versionSuffix = getReleaseType(type, printableReleaseType)

        availableIdes.add(AvailableIde(product, buildNumber, downloadLink, trimSuffix(version) + versionSuffix))
        // Stops at the first complete match, so the list holds at most one IDE.
        break
      }
      logger.info("Resulting available IDE's for ${product.productCode}: $availableIdes")
      return availableIdes
    }

    private fun getReleaseType(type: String, printableReleaseType: String?): String {
      logger.info("Get release type for type: '$type' and printableReleaseType '$printableReleaseType'")
      // A printable release type takes precedence over the raw type.
      if (printableReleaseType != null) {
        return " $printableReleaseType"
      }
      return when (type) {
        "rc" -> " RC"
        "eap" -> " EAP"
        else -> ""
      }
    }

    /**
     * Remove artifacts like "2022.2.1-fixed" from the version string
     */
    private fun trimSuffix(version: String): String {
      if (version.contains('-')) {
        // Keeps only the text before the first hyphen, so "2022.1-a-b" becomes "2022.1".
        return version.split('-')[0]
      }
      else {
        return version
      }
    }
}
