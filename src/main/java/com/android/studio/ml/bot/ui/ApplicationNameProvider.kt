package com.android.studio.ml.bot.ui

import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Gives the name of the IDE the assistant runs in, for display. */
@Service(Service.Level.APP)
class ApplicationNameProvider {
  val applicationName: String
    get() = ApplicationNamesInfo.getInstance().fullProductName

  companion object {
    @JvmStatic fun getInstance(): ApplicationNameProvider = service()
  }
}
