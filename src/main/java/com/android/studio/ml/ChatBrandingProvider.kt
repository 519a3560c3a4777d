package com.android.studio.ml

/** The branding of the chat timeline: that of its model, with the [releaseChannel] shown. */
class ChatBrandingProvider(branding: ProductBrandingProvider) :
  ProductBrandingProvider by branding {
  /** The release channel named on the empty timeline, or null for a stable release. */
  val releaseChannel: String? = if (branding.isPreview) "Preview" else null
}
