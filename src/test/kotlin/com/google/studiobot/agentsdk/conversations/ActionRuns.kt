package com.google.studiobot.agentsdk.conversations

import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.net.ServerSocket
import java.nio.file.Files
import javax.swing.SwingUtilities

/** Lets the model stand-in answer the next conversations with [replies] (see [ChatTurns.turn]). */
fun ChatTurns.script(vararg replies: String) {
  LlamaServerManager.getInstance().stopServer()
  System.setProperty("llama.server.port", ServerSocket(0).use { it.localPort }.toString())
  val script = Files.write(root.resolveSibling("replies.txt"), replies.toList())
  System.setProperty("llama.model.path", script.toString())
}

/** Runs `git` with [args] in the project. */
fun ChatTurns.git(vararg args: String) {
  val process = ProcessBuilder("git", "-c", "user.name=me", "-c", "user.email=me@example.com", *args)
    .directory(root.toFile()).redirectErrorStream(true).start()
  check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
}

/**
 * Performs the registered action [id] on the EDT as the launcher does: with an editor on [file]
 * and the data of [data] by key name. Returns whether the action was enabled.
 */
fun ChatTurns.perform(id: String, file: String? = null, data: Map<String, Any> = emptyMap()): Boolean {
  val action = ActionManager.getInstance().getAction(id)!!
  val virtualFile = file?.let { LocalFileSystem.getInstance().findFileByNioFile(root.resolve(it)) }
  val editor = virtualFile?.let { Editor(FileDocumentManager.getInstance().getDocument(it)!!, project, it) }
  val context = DataContext { key ->
    when (key) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> virtualFile
      else -> data[key]
    }
  }
  val event = AnActionEvent(context, Presentation(action.templatePresentation.text))
  var enabled = false
  SwingUtilities.invokeAndWait {
    action.update(event)
    enabled = event.presentation.isEnabled
    if (enabled) action.actionPerformed(event)
  }
  return enabled
}

/** Waits up to a minute for [value] to give something other than null, and gives it. */
fun <T : Any> awaitValue(value: () -> T?): T {
  val end = System.currentTimeMillis() + 60_000
  while (System.currentTimeMillis() < end) value()?.let { return it } ?: Thread.sleep(50)
  error("Nothing came within a minute")
}
