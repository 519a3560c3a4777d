/*
 * Drives read_file and read_file_outline through ChatTurns on files under the chat root. The cases
 * are a whole file, an inclusive line range, a reversed range, a missing path, an eight-byte image
 * passed on as a blob, and a file listed in .aiexclude.
 */
package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReadFileToolTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `read_file returns the file, a line range, and errors for bad ranges and missing files`() {
    // The text has no trailing newline, so a whole-file read must match it exactly.
    val path = chat.file("src/a.txt", "one\ntwo\nthree\nfour")
    fun read(args: String) = chat.call(ToolSetId.READ_FILE, "read_file", args).response

    assertEquals("one\ntwo\nthree\nfour", read("""{"absolutePath": "$path"}""").message)
    // Lines count from 1 and both ends are inclusive, so 2 to 3 gives two and three.
    val range = read("""{"absolutePath": "$path", "startLine": 2, "endLine": 3}""")
    assertEquals("two\nthree", range.message)
    // A start after the end, 4 to 2, is refused.
    assertEquals(ToolExecutionStatus.ERR_INVALID_LINE_RANGE,
      read("""{"absolutePath": "$path", "startLine": 4, "endLine": 2}""").executionStatus)
    assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      read("""{"absolutePath": "${chat.root}/absent.txt"}""").executionStatus)
  }

  @Test
  fun `read_file_outline lists a file's declarations with their lines`() {
    val path = chat.file("src/A.kt", "class A {\n  fun greet() = 1\n}\n")
    val outline = chat.call(ToolSetId.READ_FILE_OUTLINE, "read_file_outline", """{"absolutePath": "$path"}""")
    assertTrue(outline.response.message.contains("greet"), outline.response.message)
  }

  @Test
  fun `read_file hands an image to the model as a blob and refuses an aiexcluded file`() {
    val png = chat.root.resolve("logo.png")
    Files.write(png, byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
    // .aiexclude at the chat root lists secret.txt, which the tool must refuse to read.
    chat.file(".aiexclude", "secret.txt\n")
    val secret = chat.file("secret.txt", "password")
    // Takes Any so that both the Path of the image and the String from chat.file can be
    // interpolated.
    fun read(path: Any) =
      chat.call(ToolSetId.READ_FILE, "read_file", """{"absolutePath": "$path"}""").response

    val image = read(png)
    // For an image, the message only reports the size, 8 bytes, and the content travels as one
    // blob typed image/png.
    assertEquals("Read 8 bytes successfully.", image.message)
    assertEquals("image/png", image.blobs.single().mimeType)
    assertEquals(ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE, read(secret).executionStatus)
  }
}
