package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import com.google.aiplugin.agents.tools.execute.Status
import com.jediterm.terminal.TtyConnector
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/**
 * The text of [state] in the console font, with the line the user types after it, scrolled within
 * at most 250 dp. Key presses edit that line; the terminal tracks whether it has the focus.
 */
@Composable
fun TerminalScreenImpl(
  state: TerminalState,
  modifier: Modifier = Modifier,
  autoScroll: Boolean = true,
) {
  val scrollState = rememberScrollState()
  val commandLine = state.commandLineParser.commandLine
  if (autoScroll) {
    LaunchedEffect(state.text) { scrollState.scrollTo(scrollState.maxValue) }
  }
  Column(
    modifier
      .onFocusChanged { state.display.windowFocused = it.hasFocus }
      .onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
        val parser = state.commandLineParser
        when {
          event.key == Key.Backspace -> parser.commandLine = parser.commandLine.dropLast(1)
          event.utf16CodePoint >= ' '.code -> parser.commandLine += event.utf16CodePoint.toChar()
          else -> return@onKeyEvent false
        }
        true
      }
      .heightIn(max = 250.dp)
      .verticalScroll(scrollState)
      .padding(8.dp)
  ) {
    SelectionContainer {
      Text(
        text = state.text + if (commandLine.isEmpty()) "" else "\n$commandLine",
        style = JewelTheme.typography.consoleTextStyle,
      )
    }
  }
}

/** The replayed output of the restored call of [toolHandler], not editable. */
@Composable
fun TerminalWidget(
  terminalState: TerminalState,
  toolHandler: RunShellStateProvider.Restored,
  modifier: Modifier = Modifier,
) {
  LaunchedEffect(terminalState, toolHandler.output) {
    if (!terminalState.isConnected && toolHandler.output.isNotEmpty()) {
      terminalState.connect(RestoredTtyConnector(toolHandler.output))
    }
  }
  TerminalScreenImpl(terminalState, modifier)
}

/**
 * A terminal showing the output of [ttyConnector]. An [isInteractive] terminal sends the keys
 * typed into it to the process and reports each to [onKeyPress]; [requestFocus] takes the focus
 * when shown. [isCompleted] and [onMouseClickFromComponent] change nothing here.
 */
@Composable
fun ComposeTerminalWidget(
  terminalState: TerminalState,
  ttyConnector: TtyConnector,
  modifier: Modifier = Modifier,
  isCompleted: Boolean = false,
  isInteractive: Boolean = false,
  onMouseClickFromComponent: Boolean = false,
  requestFocus: Boolean = true,
  autoScroll: Boolean = true,
  onKeyPress: (String) -> Unit = {},
) {
  LaunchedEffect(terminalState, ttyConnector) {
    if (!terminalState.isConnected) terminalState.connect(ttyConnector)
  }
  val keys =
    if (!isInteractive) Modifier
    else
      Modifier.onPreviewKeyEvent { event ->
        val code = event.utf16CodePoint
        if (event.type != KeyEventType.KeyDown || code == 0) return@onPreviewKeyEvent false
        val typed = if (event.key == Key.Enter) "\r" else code.toChar().toString()
        terminalState.send(typed)
        onKeyPress(typed)
        true
      }
  val focus = Modifier.actionFocus(requestFocus)
  TerminalScreenImpl(terminalState, modifier.then(keys).then(focus), autoScroll)
}

/** Calls [onEnter] when Enter is pressed while this element has the focus. */
fun Modifier.enterKeyListener(onEnter: () -> Unit): Modifier =
  onPreviewKeyEvent { event ->
    (event.type == KeyEventType.KeyDown && event.key == Key.Enter).also { if (it) onEnter() }
  }

/** Makes this element focusable, taking the focus while [focused]. */
fun Modifier.actionFocus(focused: Boolean): Modifier = composed {
  val requester = remember { FocusRequester() }
  LaunchedEffect(focused) { if (focused) requester.requestFocus() }
  focusRequester(requester).focusable()
}

/** A link to the output of [terminalState]; [content] draws it with the modifier it is given. */
@Composable
fun TerminalLink(
  terminalState: TerminalState,
  onClick: () -> Unit,
  content: @Composable (Modifier) -> Unit,
) {
  val enabled = terminalState.allText.isNotBlank()
  content(
    Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(enabled = enabled, onClick = onClick)
  )
}

/** A small text button of the shell tool call. */
@Composable
fun ShellToolButton(text: String, onClick: () -> Unit) {
  Link(text = text, onClick = onClick, textStyle = JewelTheme.typography.small)
}

/** The body of a shell tool call: a header that shows [status] and toggles [content]. */
@Composable
fun ToolBodyContainer(
  isExpanded: Boolean,
  status: Status,
  onToggle: () -> Unit,
  content: @Composable () -> Unit,
) {
  Column(Modifier.fillMaxWidth()) {
    Text(
      text = status.name,
      modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(4.dp),
      style = JewelTheme.typography.small,
    )
    if (isExpanded) content()
  }
}

/**
 * The names of the programs [command] runs: the first word of each part between `&&`, `||`, `;`
 * and `|`, after variable settings, without its path, once each, joined with spaces. The split is
 * the same for every [shell].
 */
fun getMainShellCommandNames(command: String, shell: String): String =
  command
    .split("&&", "||", ";", "|", "\n")
    .mapNotNull { part ->
      part.trim().split(Regex("\\s+")).firstOrNull {
        it.isNotEmpty() && '=' !in it && it != "sudo"
      }
    }
    .map { it.substringAfterLast('/') }
    .distinct()
    .joinToString(" ")
