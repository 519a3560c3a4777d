package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.studiobot.agentsdk.tools.CriticIssue

/** Sums up how an edit changed a file's problems, for the header of the edit's card. */
object CriticIssueSummaryUtils {
  /**
   * The header for an edit that brought in [newErrors], fixed [fixedErrors] and left
   * [stillPresentErrors]; an edit the user rejected changed nothing.
   */
  fun getHeaderText(
    newErrors: List<CriticIssue>,
    fixedErrors: List<CriticIssue>,
    stillPresentErrors: List<CriticIssue>,
    approvalStatus: ApprovalStatus?,
  ): String {
    if (approvalStatus == ApprovalStatus.Rejected) return "Change rejected"
    val parts =
      listOfNotNull(
        newErrors.size.takeIf { it > 0 }?.let { "$it new ${problems(it)}" },
        fixedErrors.size.takeIf { it > 0 }?.let { "$it ${problems(it)} fixed" },
        stillPresentErrors.size.takeIf { it > 0 }?.let { "$it ${problems(it)} remaining" },
      )
    return if (parts.isEmpty()) "No problems found" else parts.joinToString(", ")
  }

  private fun problems(count: Int) = if (count == 1) "problem" else "problems"
}
