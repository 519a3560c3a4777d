// Host stand-in: the IDE's Key, a typed key for user data.
package com.intellij.openapi.util

/** A typed key for [UserDataHolder] values. */
class Key<T>(private val name: String) {
  override fun toString(): String = name

  /** The value under this key in [holder], or null. */
  fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)

  /** Stores [value] under this key in [holder]. */
  fun set(holder: UserDataHolder?, value: T?) {
    holder?.putUserData(this, value)
  }

  companion object {
    /** A new key with the given name. */
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}
