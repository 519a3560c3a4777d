package com.android.studio.ml

import com.intellij.openapi.vfs.VirtualFile

/** A file given to a model as context. */
data class FileContext(val file: VirtualFile)
