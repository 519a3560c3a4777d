// Host stand-in: the IDE's @Service annotation for light services (created on first use).
package com.intellij.openapi.components

/** Marks a light service of the application or of a project. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level) {
  enum class Level {
    APP,
    PROJECT,
  }
}
