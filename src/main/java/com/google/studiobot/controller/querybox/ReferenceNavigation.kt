package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.querybox.CodeSnippetReference
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.PsiElementQueryReference
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.RemoteContextReference
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project

/**
 * Opens what this reference points at: a file or snippet in the editor, a code element in its
 * file, remote context in the browser. Other references go nowhere.
 */
fun QueryReference.navigate(project: Project) {
  when (this) {
    is FileReference -> navigateToPath(project, path.toString())
    is CodeSnippetReference -> navigateToPath(project, absolutePath)
    is PsiElementQueryReference -> navigateToPath(project, containingFilePath ?: uri)
    is RemoteContextReference -> BrowserUtil.browse(urlCanBeRead)
    else -> Unit
  }
}
