// Stands in for the host's HTTP helper: plain java.net.http requests; a setting maps the products feed's address to a loopback server.
package com.intellij.util.io

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object HttpRequests {
  /** When set (e.g. "http://127.0.0.1:PORT"), replaces [FEED_ORIGIN] at the start of a requested URL. */
  const val FEED_URL_PROPERTY = "products.feed.url"
  private const val FEED_ORIGIN = "https://data.services.jetbrains.com"

  private val client: HttpClient by lazy {
    HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NORMAL)
      .connectTimeout(Duration.ofSeconds(10))
      .build()
  }

  class HttpStatusException(message: String, val statusCode: Int, val url: String) : IOException(message)

  fun request(url: String): RequestBuilder = RequestBuilder(url)

  /**
   * The host's HttpRequests does no rewriting like this: here a URL under the feed origin is sent
   * to the address in the products.feed.url property.
   */
  internal fun mapUrl(url: String): String {
    val feed = System.getProperty(FEED_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.trimEnd('/')
    return if (feed != null && url.startsWith(FEED_ORIGIN)) feed + url.removePrefix(FEED_ORIGIN) else url
  }

  class RequestBuilder internal constructor(val url: String) {
    @Throws(IOException::class)
    fun readString(): String {
      val target = mapUrl(url)
      val request = HttpRequest.newBuilder(URI.create(target)).timeout(Duration.ofSeconds(30)).GET().build()
      val response = try {
        client.send(request, HttpResponse.BodyHandlers.ofString())
      }
      catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        throw IOException("Interrupted while requesting $target", e)
      }
      val status = response.statusCode()
      if (status !in 200..299) throw HttpStatusException("Request failed with status code $status", status, target)
      return response.body()
    }
  }
}
