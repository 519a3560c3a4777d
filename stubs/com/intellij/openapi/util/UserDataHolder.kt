// Host stand-in: the IDE's UserDataHolder, anything that carries typed user data.
package com.intellij.openapi.util

/** Carries values under typed [Key]s. */
interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?

  fun <T> putUserData(key: Key<T>, value: T?)
}

/** Removes the value under [key] and returns it. */
fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }
