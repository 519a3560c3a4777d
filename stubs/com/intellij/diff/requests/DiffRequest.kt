// Host stand-in: the IDE's DiffRequest, what a diff window shows.
package com.intellij.diff.requests

import com.intellij.openapi.util.UserDataHolderBase

/** What a diff window shows, under [title]. */
abstract class DiffRequest : UserDataHolderBase() {
  abstract val title: String?
}
