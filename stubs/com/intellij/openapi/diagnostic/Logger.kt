// Host stand-in: the IDE's Logger, on java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** A named logger; errors and warnings go to standard error. */
class Logger private constructor(name: String) {
  private val delegate = java.util.logging.Logger.getLogger(name)

  fun debug(message: String?) = delegate.log(Level.FINE, message)

  fun debug(message: String?, t: Throwable?) = delegate.log(Level.FINE, message, t)

  fun debug(t: Throwable?) = delegate.log(Level.FINE, t?.message, t)

  /** Logs [message] followed by [details]. */
  fun debug(message: String?, vararg details: Any?) =
    delegate.log(Level.FINE, (listOf(message) + details).joinToString(" "))

  fun info(message: String?) = delegate.log(Level.INFO, message)

  fun info(message: String?, t: Throwable?) = delegate.log(Level.INFO, message, t)

  fun warn(message: String?) = delegate.log(Level.WARNING, message)

  fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)

  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)

  fun error(message: String?) = delegate.log(Level.SEVERE, message)

  fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)

  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)

  fun trace(message: String?) = delegate.log(Level.FINEST, message)

  val isDebugEnabled: Boolean
    get() = delegate.isLoggable(Level.FINE)

  companion object {
    @JvmStatic fun getInstance(name: String): Logger = Logger(name)

    // The logger is named by the bare class name here, unlike the IDE's Logger, which prefixes the
    // class name with '#'.
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
  }
}

/** The logger of [T]. */
inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/** The logger of the receiver's class. */
fun Any.thisLogger(): Logger = Logger.getInstance(this::class.java)
