package com.android.studio.ml

/** The files a transform rewrote. */
data class TransformResult(val modifiedFiles: List<ModifiedFile>)
