package com.android.studio.ml.modelproviders

import com.android.studio.ml.modelproviders.data.ProviderType

/** What the models settings page opens on. */
sealed interface OpenProviderSettings {
  /** The providers of [providerType]. */
  data class WithProviderType(val providerType: ProviderType) : OpenProviderSettings
}
