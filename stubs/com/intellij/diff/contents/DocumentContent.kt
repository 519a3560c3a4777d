// Host stand-in: the IDE's DocumentContent, a side of a diff holding text.
package com.intellij.diff.contents

import com.intellij.openapi.fileTypes.FileType

/** A side of a diff holding [text] of [contentType]. */
class DocumentContent(val text: String, val contentType: FileType?) : DiffContent
