package com.intellij.platform.split.connection

/**
 * Entry names form the keys decline.reason.<name>, so a rename needs the bundle updated.
 */
enum class ConnectionDeclineReason {
  UserDeclined,
  GuestLimitReached,
  OtherControllerLaunched,
  HostExit
}
