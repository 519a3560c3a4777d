package com.google.studiobot.agentsdk.permissions

/**
 * Splits shell command lines into commands and tokens the way the shell of a [ShellDialect]
 * would, without expanding anything.
 */
object ShellCommandParser {
  /** A redirection token split into its [operator] (with any stream number) and [target]. */
  data class RedirectionResult(val operator: String, val target: String?) {
    /** True if the redirection reads from its target. */
    fun isRead(): Boolean = operator.trimStart { it.isDigit() }.startsWith("<")
  }

  private enum class Kind { WORD, OPERATOR, REDIRECTION }

  private class Lexeme(val kind: Kind, val text: String, val start: Int, val end: Int)

  private val REDIRECTION_REGEX = Regex("^(\\d*|&|\\*)(>>|>&|>\\||>|<<<|<<-|<<|<&|<>|<)(.*)$", RegexOption.DOT_MATCHES_ALL)
  private val SH_REDIRECTIONS = listOf("&>>", "&>", ">>", ">&", ">|", "<<<", "<<-", "<<", "<&", "<>", ">", "<")
  private val PS_REDIRECTIONS = listOf("*>>", "*>", ">>", ">&", ">", "<")
  private val CMD_REDIRECTIONS = listOf(">>", ">&", "<&", ">", "<")
  private val NULL_DEVICES = setOf("/dev/null", "nul", "\$null")
  private val SH_RESERVED_WORDS =
    setOf("!", "{", "}", "if", "then", "elif", "else", "fi", "while", "until", "do", "done", "for",
          "case", "esac")
  private val ASSIGNING_COMMANDS =
    setOf("export", "set", "setenv", "env", "declare", "typeset", "local", "readonly", "set-variable",
          "new-variable", "set-item", "new-item", "sv", "si", "ni")

  /**
   * Splits [command] into the commands its operators (`&&`, `||`, `;`, `|`, ...) join. In the SH
   * dialect, the reserved words that open or close a part (`if`, `do`, `!`, `done`, ...) are not
   * its command, and `for NAME in WORDS` and `case WORD in` are none.
   */
  fun parse(command: String, shellDialect: ShellDialect): List<String> {
    val parts = mutableListOf<String>()
    var start = 0
    // Words still to drop after `for` or `case`; atCommand until the part's command word comes.
    var skip = 0
    var atCommand = shellDialect == ShellDialect.SH
    for (lexeme in lex(command, shellDialect)) {
      val word = command.substring(lexeme.start, lexeme.end)
      if (lexeme.kind == Kind.WORD && (skip > 0 || (atCommand && word in SH_RESERVED_WORDS))) {
        skip =
          if (skip > 0) skip - 1 else when (word) { "for" -> Int.MAX_VALUE; "case" -> 2; else -> 0 }
        start = lexeme.end
        continue
      }
      atCommand = false
      if (lexeme.kind != Kind.OPERATOR) continue
      parts += command.substring(start, lexeme.start)
      start = lexeme.end
      skip = 0
      atCommand = shellDialect == ShellDialect.SH
    }
    parts += command.substring(start)
    return parts.filter { it.isNotBlank() }
  }

  /**
   * Splits one command into words with their quotes removed. Operators stay tokens of their own;
   * a redirection is one token with its target, such as `>out.txt` or `2>&1`.
   */
  fun tokenize(command: String, shellDialect: ShellDialect): List<String> =
    lex(command, shellDialect).map { it.text }

  /** Returns the index of the first token after the leading variable assignments. */
  fun skipAssignments(tokens: List<String>, shellDialect: ShellDialect): Int {
    var i = 0
    while (i < tokens.size) {
      val token = tokens[i]
      i += when {
        shellDialect == ShellDialect.SH && Regex("^[A-Za-z_][A-Za-z0-9_]*=.*", RegexOption.DOT_MATCHES_ALL).matches(token) -> 1
        shellDialect == ShellDialect.POWER_SHELL && Regex("^\\$[\\w:]+=.*").matches(token) -> 1
        shellDialect == ShellDialect.POWER_SHELL && token.startsWith("$") && tokens.getOrNull(i + 1) == "=" -> 3
        else -> return i
      }
    }
    return tokens.size
  }

  /** True if [token] is a redirection. */
  fun isRedirection(token: String, shellDialect: ShellDialect): Boolean =
    getRedirectionResult(token, shellDialect) != null

  /** Splits the redirection [token], or returns null if it is not one. */
  fun getRedirectionResult(token: String, shellDialect: ShellDialect): RedirectionResult? {
    val match = REDIRECTION_REGEX.matchEntire(token.trim()) ?: return null
    val (prefix, operator, target) = match.destructured
    if (prefix == "*" && shellDialect != ShellDialect.POWER_SHELL) return null
    if (prefix == "&" && shellDialect != ShellDialect.SH) return null
    return RedirectionResult(prefix + operator, target.trim().ifEmpty { null })
  }

  /** True for redirections that touch no file: to the null device or between streams. */
  fun isSafeRedirectionToken(token: String, shellDialect: ShellDialect): Boolean {
    val redirection = getRedirectionResult(token, shellDialect) ?: return false
    val target = redirection.target ?: return false
    val operator = redirection.operator.trimStart { it.isDigit() || it == '&' || it == '*' }
    val nullDevices = when (shellDialect) {
      ShellDialect.SH -> setOf("/dev/null")
      ShellDialect.CMD -> setOf("nul")
      ShellDialect.POWER_SHELL -> NULL_DEVICES
    }
    return target.lowercase() in nullDevices || operator == "<<<" ||
      ((operator == ">&" || operator == "<&") && (target == "-" || target.all { it.isDigit() }))
  }

  /**
   * True if [text] substitutes commands or processes, joins commands, or redirects to a file
   * (redirections are tolerated with [allowDangerousRedirections]).
   */
  fun containsDangerousShellCharacters(
    text: String,
    shellDialect: ShellDialect,
    allowDangerousRedirections: Boolean = false,
  ): Boolean {
    val markers =
      when (shellDialect) {
        ShellDialect.SH -> listOf("$(", "`", "<(", ">(")
        ShellDialect.POWER_SHELL -> listOf("$(", "@(")
        ShellDialect.CMD -> emptyList()
      }
    return lex(text, shellDialect).any { lexeme ->
      when (lexeme.kind) {
        Kind.OPERATOR -> true
        Kind.REDIRECTION -> (!allowDangerousRedirections && !isSafeRedirectionToken(lexeme.text, shellDialect)) ||
          markers.any { getRedirectionResult(lexeme.text, shellDialect)?.target.orEmpty().contains(it) }
        Kind.WORD -> markers.any { lexeme.text.contains(it) }
      }
    }
  }

  /** True if [text] has any character the shell treats specially, quotes included. */
  fun containsSpecialShellCharacters(text: String, shellDialect: ShellDialect): Boolean =
    text.any { it == '\n' || it in shellDialect.specialCharacters() }

  /** True if [tokens] set an environment variable that [ShellUtils.isSensitiveEnvVar] names. */
  fun isSensitiveEnvVarAssignment(tokens: List<String>, shellDialect: ShellDialect): Boolean {
    val commandIdx = skipAssignments(tokens, shellDialect)
    val candidates = tokens.take(commandIdx).toMutableList()
    if (tokens.getOrNull(commandIdx)?.lowercase() in ASSIGNING_COMMANDS) {
      candidates += tokens.drop(commandIdx + 1).filterNot { it.startsWith("-") }
    }
    return candidates.any { token ->
      val name = token.substringBefore('=').trim().removePrefix("$")
      val variable = if (name.startsWith("env:", ignoreCase = true)) name.drop(4).trimStart('\\', '/') else name
      ShellUtils.isSensitiveEnvVar(variable, shellDialect)
    }
  }

  /** Reads [command] into words, operators and redirections. */
  private fun lex(command: String, dialect: ShellDialect): List<Lexeme> {
    val lexemes = mutableListOf<Lexeme>()
    val escape = when (dialect) { ShellDialect.SH -> '\\'; ShellDialect.POWER_SHELL -> '`'; ShellDialect.CMD -> '^' }
    val redirections = when (dialect) {
      ShellDialect.SH -> SH_REDIRECTIONS; ShellDialect.POWER_SHELL -> PS_REDIRECTIONS; ShellDialect.CMD -> CMD_REDIRECTIONS
    }
    val operators = dialect.operators()
    val heredocs = mutableListOf<Pair<String, Boolean>>()
    val unquotedHeredocs = mutableListOf<Boolean>()
    val word = StringBuilder()
    var wordStart = -1
    var i = 0

    fun endWord(end: Int) {
      if (wordStart >= 0) lexemes += Lexeme(Kind.WORD, word.toString(), wordStart, end)
      word.clear()
      wordStart = -1
    }

    // Reads one word starting at [from] into [out]; returns the index after it.
    fun readWord(from: Int, out: StringBuilder, stopAtOperators: Boolean): Int {
      var j = from
      while (j < command.length) {
        val c = command[j]
        j = when {
          c == escape && j + 1 < command.length -> {
            if (command[j + 1] != '\n') out.append(command[j + 1])
            j + 2
          }
          c == ' ' || c == '\t' || c == '\r' || c == '\n' -> return j
          c == '\'' && dialect != ShellDialect.CMD -> readSingleQuoted(command, j + 1, out, dialect)
          c == '"' -> readDoubleQuoted(command, j + 1, out, dialect)
          c == '`' && dialect == ShellDialect.SH -> copyThrough(command, j, out, command.indexOf('`', j + 1))
          command.startsWith("$(", j) || (dialect == ShellDialect.POWER_SHELL && command.startsWith("@(", j)) ||
            (dialect == ShellDialect.SH && (command.startsWith("<(", j) || command.startsWith(">(", j))) ->
            copyThrough(command, j, out, matchingParen(command, j + 1))
          stopAtOperators && (c in "|&;<>" || (c == '*' && command.startsWith("*>", j) && dialect == ShellDialect.POWER_SHELL)) -> return j
          else -> {
            out.append(c)
            j + 1
          }
        }
      }
      return j
    }

    while (i < command.length) {
      val c = command[i]
      if (c == ' ' || c == '\t' || c == '\r') {
        endWord(i)
        i++
        continue
      }
      if (c == '#' && wordStart < 0 && dialect != ShellDialect.CMD) {
        i = command.indexOf('\n', i).let { if (it < 0) command.length else it }
        continue
      }
      if (c == '\n' && heredocs.isNotEmpty()) {
        endWord(i)
        i++
        // Bodies are read one at a time; the substitutions of unquoted ones are kept as words.
        while (heredocs.isNotEmpty()) {
          val bodyStart = i
          i = skipHeredocBodies(command, i, heredocs.subList(0, 1))
          if (unquotedHeredocs.removeAt(0)) addBodySubstitutions(command, bodyStart, i, lexemes)
        }
        // The line ending the last body ends the command.
        if (command[i - 1] == '\n') lexemes += Lexeme(Kind.OPERATOR, "\n", i - 1, i)
        continue
      }
      val isSubstitution = dialect == ShellDialect.SH && (command.startsWith("<(", i) || command.startsWith(">(", i))
      val redirection = if (isSubstitution) null else redirections.firstOrNull { command.startsWith(it, i) }
      if (redirection != null) {
        val fd = word.toString()
        val opStart = if (wordStart >= 0 && fd.isNotEmpty() && fd.all { it.isDigit() } && command.substring(wordStart, i) == fd) {
          word.clear()
          wordStart.also { wordStart = -1 }
        } else {
          endWord(i)
          i
        }
        var j = i + redirection.length
        while (j < command.length && (command[j] == ' ' || command[j] == '\t')) j++
        val target = StringBuilder()
        j = readWord(j, target, stopAtOperators = true)
        if (redirection.startsWith("<<") && redirection != "<<<") {
          heredocs += target.toString() to (redirection == "<<-")
          unquotedHeredocs += command.substring(i + redirection.length, j).none { it in "'\"\\" }
        }
        lexemes += Lexeme(Kind.REDIRECTION, fd.takeIf { opStart != i }.orEmpty() + redirection + target, opStart, j)
        i = j
        continue
      }
      val operator = operators.firstOrNull { command.startsWith(it, i) }
      if (operator != null) {
        endWord(i)
        lexemes += Lexeme(Kind.OPERATOR, operator, i, i + operator.length)
        i += operator.length
        continue
      }
      if (wordStart < 0) wordStart = i
      val next = readWord(i, word, stopAtOperators = true)
      if (next == i) {
        word.append(c)
        i++
      } else {
        i = next
      }
    }
    endWord(command.length)
    return lexemes
  }

  private fun readSingleQuoted(s: String, from: Int, out: StringBuilder, dialect: ShellDialect): Int {
    var j = from
    while (j < s.length) {
      if (s[j] == '\'') {
        if (dialect == ShellDialect.POWER_SHELL && s.startsWith("''", j)) {
          out.append('\'')
          j += 2
          continue
        }
        return j + 1
      }
      out.append(s[j++])
    }
    return j
  }

  private fun readDoubleQuoted(s: String, from: Int, out: StringBuilder, dialect: ShellDialect): Int {
    var j = from
    while (j < s.length) {
      val c = s[j]
      when {
        c == '"' && dialect != ShellDialect.SH && s.startsWith("\"\"", j) -> { out.append('"'); j += 2 }
        c == '"' -> return j + 1
        dialect == ShellDialect.SH && c == '\\' && j + 1 < s.length && s[j + 1] in "\"\\$`\n" -> {
          if (s[j + 1] != '\n') out.append(s[j + 1])
          j += 2
        }
        dialect == ShellDialect.POWER_SHELL && c == '`' && j + 1 < s.length -> { out.append(s[j + 1]); j += 2 }
        dialect != ShellDialect.CMD && s.startsWith("$(", j) -> j = copyThrough(s, j, out, matchingParen(s, j + 1))
        dialect == ShellDialect.SH && c == '`' -> j = copyThrough(s, j, out, s.indexOf('`', j + 1))
        else -> { out.append(c); j++ }
      }
    }
    return j
  }

  /** Copies `s[from..end]` to [out]; a missing end copies the rest. Returns the index after. */
  private fun copyThrough(s: String, from: Int, out: StringBuilder, end: Int): Int {
    val last = if (end < 0) s.length - 1 else end
    out.append(s, from, last + 1)
    return last + 1
  }

  /** Returns the index of the parenthesis closing the one at [open], or -1. */
  private fun matchingParen(s: String, open: Int): Int {
    var depth = 0
    var j = open
    var quote: Char? = null
    while (j < s.length) {
      val c = s[j]
      when {
        quote != null -> if (c == quote) quote = null
        c == '\'' || c == '"' -> quote = c
        c == '\\' -> j++
        c == '(' -> depth++
        c == ')' -> if (--depth == 0) return j
      }
      j++
    }
    return -1
  }

  /** Adds the command substitutions in the unquoted here-document body `s[from until end]` as words. */
  private fun addBodySubstitutions(s: String, from: Int, end: Int, lexemes: MutableList<Lexeme>) {
    var j = from
    while (j < end) {
      val close = when {
        s[j] == '\\' -> { j += 2; continue }
        s.startsWith("$(", j) -> matchingParen(s, j + 1)
        s[j] == '`' -> s.indexOf('`', j + 1)
        else -> { j++; continue }
      }
      val stop = if (close < 0 || close >= end) end else close + 1
      lexemes += Lexeme(Kind.WORD, s.substring(j, stop), j, stop)
      j = stop
    }
  }

  /** Skips the bodies of the pending here-documents, which start at [from]. */
  private fun skipHeredocBodies(s: String, from: Int, heredocs: MutableList<Pair<String, Boolean>>): Int {
    var j = from
    while (heredocs.isNotEmpty() && j < s.length) {
      val lineEnd = s.indexOf('\n', j).let { if (it < 0) s.length else it }
      val (delimiter, stripTabs) = heredocs.first()
      val line = s.substring(j, lineEnd).let { if (stripTabs) it.trimStart('\t') else it }
      if (line == delimiter) heredocs.removeAt(0)
      j = lineEnd + 1
    }
    heredocs.clear()
    return minOf(j, s.length)
  }
}
