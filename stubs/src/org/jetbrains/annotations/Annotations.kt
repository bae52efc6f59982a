// Stand-in for the host's code annotations; they carry no behaviour.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE, AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD,
        AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.LOCAL_VARIABLE)
annotation class Nls

class ApiStatus {
  annotation class Experimental
  annotation class Internal
}
