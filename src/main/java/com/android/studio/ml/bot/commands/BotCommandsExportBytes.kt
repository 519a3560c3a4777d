package com.android.studio.ml.bot.commands

import java.nio.file.Files
import java.nio.file.Path

// Reads all bytes of the exported file at storagePath.
internal fun readExportBytes(storagePath: Path): ByteArray = Files.readAllBytes(storagePath)
