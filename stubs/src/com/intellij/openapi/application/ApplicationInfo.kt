// Stand-in for the host's product information: its build number comes from the system property
// host.build (default GW-223.7571.203).
package com.intellij.openapi.application

class BuildNumber(val productCode: String, private val number: String) {
  fun asStringWithoutProductCode(): String = number
  fun asString(): String = "$productCode-$number"
}

class ApplicationInfo private constructor() {
  val build: BuildNumber = (System.getProperty("host.build") ?: "GW-223.7571.203").split('-', limit = 2).let { BuildNumber(it[0], it[1]) }

  companion object {
    private val instance = ApplicationInfo()

    @JvmStatic
    fun getInstance(): ApplicationInfo = instance
  }
}
