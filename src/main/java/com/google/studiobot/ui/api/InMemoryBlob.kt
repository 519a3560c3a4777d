package com.google.studiobot.ui.api

/** An attachment held in memory: [content] bytes of type [mimeType] (e.g. "image/png"). */
class InMemoryBlob(val content: ByteArray, val mimeType: String)
