package com.jetbrains.thinclient.connection.decline

import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

class DeclineReasonPresentation(private val reason: ConnectionDeclineReason) {
  /**
   * The key comes from the enum name, e.g. HostExit gives decline.reason.HostExit.
   */
  fun text(): String = PlatformFrontendSplitBundle.message("decline.reason.${reason.name}")
}
