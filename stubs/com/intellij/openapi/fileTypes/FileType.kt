// Host stand-in: the IDE's FileType, the kind of a file known by its extension.
package com.intellij.openapi.fileTypes

/** A kind of file: [name], usually its [defaultExtension]; [isBinary] files have no text. */
data class FileType(val name: String, val defaultExtension: String, val isBinary: Boolean)
