package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum

/** A request for the permission to do something, checked by a [PermissionChecker]. */
interface PermissionRequest {
  /** A sentence telling what the agent wants to do. */
  fun displayName(): String

  /** The question put to the user, with the options to answer it. */
  interface ApprovalOptions {
    /** The question, in Markdown. */
    val question: String

    /** The icon shown next to the question. */
    val icon: ToolIconEnum

    /** The answers offered. */
    val options: List<ApprovalOption>

    /** Called with the URL of a link the user clicks in [question]. */
    val onUrlClick: ((String) -> Unit)?
  }

  /** One answer to an [ApprovalOptions] question. */
  interface ApprovalOption {
    /** The button text. */
    val optionName: String

    /** Tells what choosing this answer does. */
    val description: String

    /** True for the answer offered first. */
    val isDefault: Boolean

    /** Choices that go with this answer. */
    val checkboxes: List<Checkbox>

    /** Performs this answer and returns the resulting decision. */
    fun select(): PermissionDecision
  }

  /** A choice that goes with an [ApprovalOption]. */
  interface Checkbox {
    /** The text, in Markdown. */
    val label: String

    /** Whether the box is ticked. */
    var checked: Boolean
  }
}
