package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.UserRequest

/** How many options the user may pick; [label] is the model's name for it. */
enum class QuestionType(val label: String) {
  SINGLE_CHOICE("single_choice"),
  MULTIPLE_CHOICE("multi_choice"),
}

/** Asks the user [question] with [options]; the answer is the chosen options. */
class AskUserRequest(
  val question: String,
  val answerType: QuestionType,
  val options: List<String>,
) : UserRequest<List<String>>() {
  /** How many options the user may pick. */
  val questionType: QuestionType
    get() = answerType
}
