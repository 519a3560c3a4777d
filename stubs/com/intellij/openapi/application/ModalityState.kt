// Host stand-in: the IDE's ModalityState; this host has no modal dialogs that hold events back.
package com.intellij.openapi.application

/** A modality marker; every state runs at once here. */
class ModalityState private constructor() {
  companion object {
    @JvmStatic fun defaultModalityState(): ModalityState = ANY

    @JvmStatic fun nonModal(): ModalityState = ANY

    @JvmStatic fun any(): ModalityState = ANY

    @JvmField val NON_MODAL: ModalityState = ModalityState()
    private val ANY = NON_MODAL
  }
}
