// Host stand-in: the IDE's Git support, here the git command line.
package git4idea.commands

import java.nio.file.Path

/** Runs git commands. */
object Git {
  /** The standard output of `git [args]` run in [root]; throws when git fails. */
  fun run(root: Path, vararg args: String): String {
    val process = ProcessBuilder(listOf("git", "-C", root.toString()) + args).start()
    val output = process.inputStream.bufferedReader().readText()
    val error = process.errorStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "git ${args.joinToString(" ")} failed: $error" }
    return output
  }

  /** Whether [root] lies in a git work tree. */
  fun isRepository(root: Path): Boolean = runCatching {
    run(root, "rev-parse", "--git-dir")
  }.isSuccess
}
