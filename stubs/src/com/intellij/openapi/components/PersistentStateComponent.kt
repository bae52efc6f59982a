// Stand-in for the host's persisted service state: the application loads a [State] service's state
// from JSON in the config folder when it creates the service, and writes it back when the host exits.
package com.intellij.openapi.components

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String)

interface PersistentStateComponent<T : Any> {
  fun getState(): T
  fun loadState(state: T)
}
