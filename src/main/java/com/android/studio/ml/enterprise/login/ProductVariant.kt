package com.android.studio.ml.enterprise.login

/** The variants a workspace account can choose between. */
internal enum class ProductVariant {
  Free,
  Business,
}
