// Stand-in for the host IDE platform: it reads connection states on standard input, one a line,
// `declined <ConnectionDeclineReason>` or `terminated <ConnectionCode> [message…]`, and hands them to the handler.
import com.intellij.cwm.connection.state.ConnectionStatusHandler
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import kotlin.system.exitProcess

fun readState(line: String): ConnectionStateKind? {
  val words = line.trim().split(Regex("\\s+"), limit = 3)
  return runCatching {
    when (words[0]) {
      "declined" -> ConnectionStateKind.Declined(ConnectionDeclineReason.valueOf(words[1]))
      "terminated" -> ConnectionStateKind.Terminated(ConnectionCode.valueOf(words[1]).exitCode(), words.getOrNull(2))
      else -> null
    }
  }.getOrNull() ?: null.also { System.err.println("Cannot read the state: $line") }
}

fun main(): Unit = runBlocking {
  val handler = ConnectionStatusHandler(this)
  val input = launch(Dispatchers.IO) {
    generateSequence(::readlnOrNull).forEach { line -> readState(line)?.let(handler::handleConnectionState) }
  }
  while (true) {
    val state = select<ConnectionStateKind?> {
      handler.connectionStates.onReceive { it }
      input.onJoin { handler.connectionStates.tryReceive().getOrNull() }
    } ?: break
    handler.onConnectionStateChanged(state)
    handler.sessionExitCode?.let { exitProcess(it) }
  }
  exitProcess(0)
}
