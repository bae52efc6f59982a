package com.jetbrains.gateway.ssh

import com.intellij.remoteDev.hostStatus.UnattendedHostStatus

/**
 * An IDE backend of a product at a build.
 */
open class IdeInfo(val product: IntelliJPlatformProduct, val buildNumber: String) {
  override fun toString() = "${product.productCode}-$buildNumber"
}

/** A backend unpacked on the remote host at [pathToIde]. */
class InstalledIde(product: IntelliJPlatformProduct, buildNumber: String, val pathToIde: String, val presentableVersion: String = buildNumber)
  : IdeInfo(product, buildNumber) {
  override fun toString() = "${super.toString()} at $pathToIde"
}

/** A backend the products feed offers at [downloadLink]. */
class AvailableIde(product: IntelliJPlatformProduct, buildNumber: String, val downloadLink: String, val presentableVersion: String)
  : IdeInfo(product, buildNumber) {
  override fun toString() = "${super.toString()} from $downloadLink"
}

enum class IdeStatus(val str: String) {
  ALREADY_INSTALLED("Installed"),
  DOWNLOAD("Download")
}

/**
 * An entry of the IDE version list: [source] is the install path of an installed IDE or the link
 * of one to download. Entries sort by product, installed ones first, then newest build first.
 */
data class IdeWithStatus(
  val product: IntelliJPlatformProduct,
  val buildNumber: String,
  val status: IdeStatus,
  val source: String,
  val presentableVersion: String,
) : Comparable<IdeWithStatus> {
  override fun compareTo(other: IdeWithStatus): Int =
    compareValuesBy(this, other, { it.product }, { it.status }).takeIf { it != 0 }
    ?: compareBuildNumbers(other.buildNumber, buildNumber)
}

/** Compares dotted build numbers part by part as numbers, e.g. 221.5080.210 < 221.6008.13. */
private fun compareBuildNumbers(a: String, b: String): Int {
  val left = a.split('.').map { it.toIntOrNull() ?: 0 }
  val right = b.split('.').map { it.toIntOrNull() ?: 0 }
  for (i in 0 until maxOf(left.size, right.size)) {
    val compared = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
    if (compared != 0) return compared
  }
  return 0
}

/** The installed IDEs, then the offered ones that are not installed already (same product and build). */
fun getIdeToShow(installed: List<InstalledIde>, available: List<AvailableIde>): List<IdeWithStatus> =
  installed.map { IdeWithStatus(it.product, it.buildNumber, IdeStatus.ALREADY_INSTALLED, it.pathToIde, it.presentableVersion) } +
  available.filter { offered -> installed.none { it.product == offered.product && it.buildNumber == offered.buildNumber } }
    .map { IdeWithStatus(it.product, it.buildNumber, IdeStatus.DOWNLOAD, it.downloadLink, it.presentableVersion) }

/** The IDE a backend status reports: its appVersion reads "<product code>-<build>". */
fun getInstalledIDEFrom(status: UnattendedHostStatus): InstalledIde {
  val (productCode, buildNumber) = status.appVersion.split('-', limit = 2)
  val product = IntelliJPlatformProduct.fromProductCode(productCode) ?: error("Unknown product code in '${status.appVersion}'")
  return InstalledIde(product, buildNumber, status.idePath)
}
