package com.jetbrains.thinclient.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

open class ConnectionStateHandlerBase(scope: CoroutineScope) {
  /** Every state set by [handleConnectionState], in order. */
  val connectionStates = Channel<ConnectionStateKind>(Channel.UNLIMITED)

  /** The exit code the session closed with; null while it is open. */
  var sessionExitCode: Int? = null
    private set

  fun handleConnectionState(state: ConnectionStateKind) {
    // The capacity is unlimited, so trySend fails only once the channel is closed.
    connectionStates.trySend(state)
  }

  fun onSessionClosed(exitCode: Int) {
    sessionExitCode = exitCode
  }

  /**
   * Throws NoSuchElementException when no code has this exit code; if several match, the first
   * declared wins.
   */
  fun connectionCodeOf(exitCode: Int): ConnectionCode = ConnectionCode.entries.first { it.exitCode() == exitCode }
}
