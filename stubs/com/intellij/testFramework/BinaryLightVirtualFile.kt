// Host stand-in: the IDE's BinaryLightVirtualFile, binary content held in memory only.
package com.intellij.testFramework

/** An in-memory file named [name] holding [content]. */
class BinaryLightVirtualFile(name: String, content: ByteArray) : LightVirtualFile(name, content)
