// Stand-in for the host's code annotations; they carry no behaviour.
package org.jetbrains.annotations

annotation class Nls

class ApiStatus {
  annotation class Experimental
  annotation class Internal
}
