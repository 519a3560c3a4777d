/*
 * Runs one worker that takes smart PSI pointers from a channel, resolves each in a constrained
 * read action into an InternalResult, and sends it on a result channel shared with other workers.
 * The activeWorkers counter means that channel closes only after every worker stops.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

private suspend fun resolveElements(
  elementChannel: ReceiveChannel<SmartPsiElementPointer<PsiElement>>,
  handler: FindDeclarationToolV1.Handler,
  activeWorkers: AtomicInteger,
  resultChannel: SendChannel<FindDeclarationToolV1.InternalResult>,
  aiExcludeService: AiExcludeService,
  project: Project,
) {
  try {
    // Ends once the producer closes the element channel and it is drained.
    for (ep in elementChannel) {
      val result =
        constrainedReadAction(handler.inSmartMode, handler.withDocumentsCommitted) {
          // A pointer whose element no longer exists yields null, which is skipped below.
          val element = ep.element ?: return@constrainedReadAction null
          val r = handler.toResult(element, handler.context, aiExcludeService)
          val navigationElementChain = element.navigationElement
          val containingFile = navigationElementChain?.containingFile
          // Prefers the navigation element's file, falling back to the element's own file.
          val virtualFile = containingFile?.virtualFile ?: element.containingFile?.virtualFile
          val contentRoot = virtualFile?.let { project.getRepositoryPath(it) }
          // single() throws unless toResult gave exactly one entry; the finally block still
          // releases this worker.
          val res = r.results.single()
          FindDeclarationToolV1.InternalResult(
            path = r.path,
            line = res.line,
            fullyQualifiedName = res.fullyQualifiedName,
            text = res.text,
            type = res.type,
            repositoryPath = contentRoot,
          )
        }
      if (result != null) {
        resultChannel.send(result)
      }
    }
  } finally {
    // The last worker to finish closes the shared result channel.
    if (activeWorkers.decrementAndGet() == 0) {
      resultChannel.close()
    }
  }
}
