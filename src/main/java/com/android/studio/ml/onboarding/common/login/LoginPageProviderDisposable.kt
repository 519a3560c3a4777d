package com.android.studio.ml.onboarding.common.login

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

/** Bounds the lifetime of the login page's controller; disposed with the application. */
@Service(Service.Level.APP)
class LoginPageProviderDisposable : Disposable {
  override fun dispose() {}
}
