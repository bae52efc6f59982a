// Stand-in for the host's localisation markers; they carry no behaviour.
package com.intellij.openapi.util

@Target(AnnotationTarget.TYPE, AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD,
        AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.LOCAL_VARIABLE)
annotation class NlsSafe

class NlsContexts {
  annotation class DialogTitle
  annotation class Button
  annotation class Label
}
