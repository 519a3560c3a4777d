package com.google.studiobot.agentsdk.tools

/**
 * A question a tool puts to the user; the UI answers it through [sendUserRequestResult].
 */
abstract class UserRequest<ResultT> {
  /** Delivers the user's answer; set by the handler of the conversation's requests. */
  var sendUserRequestResult: (ResultT) -> Unit = {}
    @JvmName("assignSendUserRequestResult") set

  /** Sets what receives the user's answer. */
  fun setSendUserRequestResult(send: (ResultT) -> Unit) {
    sendUserRequestResult = send
  }
}
