// Host stand-in: the IDE's SmartPsiElementPointer, which keeps an element across changes.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

/** Keeps [element] for later; the text-based PSI's elements stay as they are. */
class SmartPsiElementPointer<E : PsiElement>(val element: E?) {
  /** The file of the element. */
  val virtualFile: VirtualFile?
    get() = element?.containingFile?.virtualFile
}
