package com.intellij.cwm.plugin.common

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeCommonBundle {
  /**
   * Params fill {0}, {1} and so on; a missing key throws MissingResourceException.
   */
  fun message(key: String, vararg params: Any?): String =
    MessageFormat.format(ResourceBundle.getBundle("messages.CodeWithMeCommonBundle").getString(key), *params)
}
