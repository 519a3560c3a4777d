// Host stand-in: the IDE's DiffRequest, what a diff window shows.
package com.intellij.diff.requests

/** What a diff window shows, under [title]. */
abstract class DiffRequest {
  abstract val title: String?
}
