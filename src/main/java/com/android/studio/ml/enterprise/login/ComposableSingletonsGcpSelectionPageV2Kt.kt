/*
 * Holds one composable lambda that renders the localized GCP project selection button label as
 * Jewel text, shared as a single instance.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.Composable
import com.android.studio.ml.enterprise.GiasEnterpriseBundle
import org.jetbrains.jewel.ui.component.Text

internal object `ComposableSingletons$GcpSelectionPageV2Kt` {
  internal val `lambda$-1120013692`: @Composable () -> Unit = {
    Text(text = GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.button.text"))
  }
}
