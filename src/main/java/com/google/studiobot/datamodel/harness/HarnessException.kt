package com.google.studiobot.datamodel.harness

/** A fault of the agent harness itself (not of a tool or the model); it ends the agent run. */
class HarnessException(message: String, cause: Throwable? = null) :
  RuntimeException(message, cause)
