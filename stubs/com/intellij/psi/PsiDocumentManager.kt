// Host stand-in: the IDE's PsiDocumentManager; PSI here is read from the documents themselves.
package com.intellij.psi

import com.intellij.openapi.project.Project

/** Keeps PSI in step with the documents; the text-based PSI always reads them directly. */
class PsiDocumentManager {
  /** Brings PSI up to date with every document; nothing lags behind here. */
  fun commitAllDocuments() {}

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiDocumentManager =
      project.getService(PsiDocumentManager::class.java)
  }
}
