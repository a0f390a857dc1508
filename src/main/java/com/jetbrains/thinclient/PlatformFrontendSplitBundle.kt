package com.jetbrains.thinclient

import java.text.MessageFormat
import java.util.ResourceBundle

object PlatformFrontendSplitBundle {
  /**
   * ResourceBundle caches the bundle; a missing key throws MissingResourceException.
   */
  fun message(key: String, vararg params: Any?): String =
    MessageFormat.format(ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle").getString(key), *params)
}
