// Host stand-in: the IDE's SmartPointerManager, which makes SmartPsiElementPointers.
package com.intellij.psi

import com.intellij.openapi.project.Project

/** Makes pointers that keep elements across changes. */
class SmartPointerManager {
  /** A pointer to [element]. */
  fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> =
    SmartPsiElementPointer(element)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SmartPointerManager =
      project.getService(SmartPointerManager::class.java)
  }
}
