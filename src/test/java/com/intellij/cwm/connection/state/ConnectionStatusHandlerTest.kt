package com.intellij.cwm.connection.state

import com.intellij.platform.split.connection.ConnectionDeclineReason.*
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Declined
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Terminated
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.ConnectionCode.*
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectionStatusHandlerTest {
  private fun terminated(code: ConnectionCode, message: String? = null) = Terminated(code.exitCode(), message)

  // Delivers the state as the start does; returns the dialogs printed and the exit code the session closed with.
  private fun run(state: ConnectionStateKind): Pair<String, Int?> {
    val stdout = System.out
    val out = ByteArrayOutputStream()
    // Autoflush is on because each dialog is a println from the Messages stub; the finally block
    // restores the stream for later tests.
    System.setOut(PrintStream(out, true))
    try {
      // runBlocking returns only after coroutines the handler starts in this scope finish.
      return runBlocking {
        val handler = ConnectionStatusHandler(this)
        handler.handleConnectionState(state)
        // Drains until empty, including states the handler sends back itself, since a decline
        // becomes a terminated state.
        while (true) handler.onConnectionStateChanged(handler.connectionStates.tryReceive().getOrNull() ?: break)
        out.toString().trim() to handler.sessionExitCode
      }
    }
    finally {
      System.setOut(stdout)
    }
  }

  @Test
  fun `terminated state shows its dialog and closes the session`() {
    // The Messages stub prints a dialog as "title: text", so the title leads each expected string.
    assertEquals("Removed from session: The host removed you from the session." to KICKED_BY_HOST.exitCode(),
                 run(terminated(KICKED_BY_HOST)))
  }

  @Test
  fun `declined state shows the declined dialog and closes the session`() {
    assertEquals("Connection declined: Your connection was declined. The host declined the request." to CONNECTION_DECLINED.exitCode(),
                 run(Declined(UserDeclined)))
  }

  @Test
  fun `codes with no dialog`() {
    // NONE and BUSY leave the session open, so the exit code stays null.
    for (code in listOf(NONE, BUSY)) assertEquals("" to null, run(terminated(code)))
    // These codes close the session with their own exit code but print no dialog.
    for (code in listOf(CODING_ASSISTANT_REQUEST_REJECTED, CODING_ASSISTANT_USER_PERMISSION_CANCELED)) {
      assertEquals("" to code.exitCode(), run(terminated(code)))
    }
  }

  @Test
  fun `given text reaches the dialog`() {
    assertEquals("Session not found: No session was found on my-host.", run(terminated(SessionNotFound, "my-host")).first)
    assertEquals("Connection error: The session stopped with an error: boom", run(terminated(INTERNAL_SERVER_ERROR, "boom")).first)
  }

  @Test
  fun `declines become the terminated states of their codes`(): Unit = runBlocking {
    // Each decline is checked right after its call, so the channel holds one state at a time.
    val handler = ConnectionStatusHandler(this)
    mapOf(GuestLimitReached to terminated(GUEST_LIMIT_REACHED, "The session has reached its guest limit."),
          OtherControllerLaunched to terminated(OTHER_CONTROLLER_LAUNCHED, "Another controller was launched."),
          HostExit to terminated(HOST_EXIT, "The host is exiting.")).forEach { (reason, expected) ->
      handler.onConnectionStateChanged(Declined(reason))
      assertEquals(expected, handler.connectionStates.tryReceive().getOrNull())
    }
  }
}
