// Stand-in for the host's usage-statistics activity: an event with a start time and a duration.
package com.intellij.internal.statistic

class StructuredIdeActivity(val eventId: String) {
  val startedAt: Long = System.currentTimeMillis()

  val durationMs: Long get() = System.currentTimeMillis() - startedAt
}
