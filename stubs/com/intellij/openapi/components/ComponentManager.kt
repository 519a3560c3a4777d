// Host stand-in: the IDE's ComponentManager, the service container of the application and projects.
package com.intellij.openapi.components

import com.intellij.host.PluginRegistry
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Holds services: those plugin.xml registers for [level] and light services, each made on first use
 * with the first constructor it has of (owner, CoroutineScope), (owner), (CoroutineScope) or ().
 */
abstract class ComponentManager(private val level: Service.Level) : UserDataHolderBase(), Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** The scope of this container, cancelled when it is disposed. */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob())

  /** Listeners and topics of this container. */
  val messageBus: MessageBus = MessageBus()

  /** Extension points as seen from this container. */
  val extensionArea: ExtensionsArea
    get() = ExtensionsArea

  var isDisposed: Boolean = false
    private set

  /** The service of type [serviceClass], made on first use. */
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(getOrCreate(serviceClass))

  /** The service of type [serviceClass] if it was made already. */
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass]?.let { serviceClass.cast(it) }

  private fun getOrCreate(serviceClass: Class<*>): Any {
    services[serviceClass]?.let { return it }
    synchronized(services) {
      services[serviceClass]?.let { return it }
      val implName = PluginRegistry.serviceImplementation(level, serviceClass.name)
      val impl = implName?.let { PluginRegistry.loadClass(it) } ?: serviceClass
      val instance = PluginRegistry.instantiate(impl, listOf(this, coroutineScope))
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return instance
    }
  }

  override fun dispose() {
    isDisposed = true
    coroutineScope.cancel()
  }
}

/** The application service of type [T]. */
inline fun <reified T : Any> service(): T =
  com.intellij.openapi.application.ApplicationManager.getApplication().getService(T::class.java)

/** The application service of type [T] if it was made already. */
inline fun <reified T : Any> serviceIfCreated(): T? =
  com.intellij.openapi.application.ApplicationManager.getApplication().getServiceIfCreated(T::class.java)

/** The service of type [T] of this container. */
inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
