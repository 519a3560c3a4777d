/*
 * Extracts the ordered action texts from a journey XML document. It also holds the instructions
 * for the V1 journey agent, which performs those actions and reports each one with the journey
 * result tool.
 */
package com.android.studio.ml.ablue

import com.android.studio.ml.designer.compose.preview.agents.tools.newDocumentBuilder

/**
 * Reads journey files: `<journey name="..."><actions><action>Tap
 * Login</action>...</actions></journey>`.
 */
internal object JourneyFile {
  /** The actions of the journey [xml], in order. */
  fun actions(xml: String): List<String> {
    val document = newDocumentBuilder().parse(xml.byteInputStream())
    // Matches action elements at any depth, in document order, not only those under actions.
    val actions = document.getElementsByTagName("action")
    // Texts are trimmed and blank ones dropped, so positions in the result can differ from those
    // in the file. For example, "Tap Login", " ", "Scroll" give two actions.
    return (0 until actions.length)
      .map { actions.item(it).textContent.trim() }
      .filter { it.isNotEmpty() }
  }
}

/** The instructions of the V1 journey agent. */
internal val JOURNEY_V1_AGENT_PROMPT =
  """
  You run journeys: end-to-end tests of an Android app, written as user actions in plain words.
  Perform the actions one by one on the running device with the device tools: look at the screen
  with the UI state or screenshot tools, then act with the input tool.
  After each action, check on the screen that it had the expected effect, and report the result of
  the action with the journey result tool. Stop at the first action that fails.
  """
    .trimIndent()
