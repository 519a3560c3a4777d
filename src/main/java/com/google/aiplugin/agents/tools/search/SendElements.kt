/*
 * Feeds each declaration pointer, in list order, into the element channel, suspending whenever it
 * is full; this function never closes the channel.
 */
package com.google.aiplugin.agents.tools.search

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.channels.SendChannel

private suspend fun sendElements(
  declarations: List<SmartPsiElementPointer<PsiElement>>,
  elementChannel: SendChannel<SmartPsiElementPointer<PsiElement>>,
) {
  for (declaration in declarations) {
    elementChannel.send(declaration)
  }
}
