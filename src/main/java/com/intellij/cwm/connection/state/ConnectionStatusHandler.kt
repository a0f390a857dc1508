/*
 * Reacts to a guest client's connection state changes by showing the matching dialog or
 * notification. A declined state is first turned into a terminated state and handed to the base
 * class's handleConnectionState, while a terminated state goes straight to showTerminated.
 * showTerminated moves to the EDT, maps the exit code to a ConnectionCode and picks the UI for
 * that code in showConnectionDialog, passing session closing as the close callback. Text for
 * dialogs and exceptions comes from a nine-entry string table that is unpacked lazily and decoded
 * one entry at a time on first use, then cached.
 */
package com.intellij.cwm.connection.state

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonPresentation
import com.jetbrains.thinclient.connection.state.ConnectionStateHandlerBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConnectionStatusHandler(scope: CoroutineScope) : ConnectionStateHandlerBase(scope) {
  companion object {
    /**
     * Lookup table of 256 entries, so any value masked with 0xFF is a valid index; decryptString
     * reads it with the low byte of an entry's first character and subtracts the result from both
     * running key bytes.
     */
    private val SECRET = intArrayOf(
      0x26, 0x80, 0x40, 0x98, 0x4d, 0x04, 0xca, 0xf7, 0x97, 0x06, 0x23, 0xfb, 0xd8, 0xb8, 0xeb, 0x46, 0x48, 0xa4, 0x11, 0xea,
      0x78, 0xf0, 0x94, 0x24, 0x0c, 0x5c, 0xf8, 0x1b, 0x96, 0x89, 0x72, 0x7b, 0x1d, 0x6e, 0x68, 0x5e, 0xd1, 0x7a, 0x44, 0x4a,
      0x8f, 0xae, 0x1e, 0x0b, 0x14, 0x67, 0xd5, 0x0f, 0xa8, 0xf3, 0x5b, 0x41, 0x09, 0x9f, 0x3b, 0xfc, 0x5a, 0xdb, 0x45, 0xcf,
      0xc2, 0xe3, 0x85, 0x6d, 0x59, 0x79, 0xbb, 0xa1, 0xce, 0x3e, 0xda, 0x27, 0xd7, 0xd9, 0x8d, 0x02, 0x74, 0x8b, 0x82, 0x99,
      0xc8, 0x9c, 0x50, 0x39, 0x76, 0x55, 0x70, 0xf2, 0xb5, 0xaa, 0x07, 0xbd, 0x42, 0x3d, 0x8c, 0x7e, 0xc5, 0xcc, 0xb4, 0x61,
      0xac, 0xc4, 0x63, 0x58, 0x2a, 0x32, 0x08, 0x3c, 0x87, 0x9a, 0x35, 0x1a, 0x34, 0xe6, 0xe7, 0x90, 0xd4, 0x9e, 0xb7, 0xec,
      0xf5, 0x57, 0x1f, 0xe4, 0x25, 0x2b, 0x38, 0x84, 0xbf, 0xa7, 0xe2, 0xa0, 0xdd, 0x6a, 0x13, 0x88, 0xad, 0xc0, 0x7d, 0x93,
      0x10, 0x81, 0xff, 0x83, 0xa3, 0xb9, 0xdc, 0x53, 0xbc, 0x9b, 0x52, 0x0a, 0x18, 0xbe, 0x66, 0x29, 0x2d, 0xd6, 0x03, 0xcd,
      0x00, 0xe8, 0x6f, 0xb2, 0x64, 0x75, 0xf4, 0xab, 0xc3, 0x28, 0x6b, 0x01, 0xcb, 0xa2, 0x71, 0xfd, 0x20, 0x77, 0xf9, 0xe5,
      0xfa, 0x2e, 0x73, 0xf6, 0x16, 0x2f, 0x22, 0xc6, 0x51, 0xdf, 0x47, 0xc1, 0xc7, 0xfe, 0xd2, 0x19, 0x21, 0x1c, 0xe1, 0x62,
      0x2c, 0x43, 0xe0, 0x69, 0x3f, 0xde, 0xb0, 0xf1, 0xaf, 0x95, 0xef, 0x8a, 0x7c, 0xed, 0x30, 0xd3, 0x8e, 0x4e, 0x6c, 0xc9,
      0x54, 0x86, 0xa9, 0x17, 0xb1, 0x91, 0x0e, 0xa6, 0xba, 0xee, 0x56, 0x36, 0x65, 0x60, 0x33, 0x5f, 0x31, 0x3a, 0xe9, 0x37,
      0x12, 0x15, 0xb3, 0xa5, 0x05, 0x4f, 0x4c, 0x4b, 0x0d, 0x7f, 0xb6, 0x49, 0x9d, 0x5d, 0x92, 0xd0
    )

    /**
     * Seven masks applied by character position modulo 7, each combined with the per-call xorKey.
     */
    private val CHUNK_MASKS = intArrayOf(123, 23, 83, 34, 70, 52, 9)

    // Unpacks length-prefixed chunks of the string table; the first chunk's length is given separately.
    private fun unpackStrings(data: String, firstLength: Int, xorKey: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var pos = 0
      var length = firstLength
      while (true) {
        // Each character is XORed with xorKey xor CHUNK_MASKS[j % 7], so position 8 uses mask
        // index 1 and the masks repeat every seven characters.
        val chars = data.substring(pos, pos + length).toCharArray()
        var j = 0
        do {
          chars[j] = (chars[j].code xor (xorKey xor CHUNK_MASKS[j % 7])).toChar()
          j++
        }
        while (j < chars.size)
        into[count++] = String(chars).intern()
        pos += length
        // Returns the next free slot index, so a second call can keep filling the same array after
        // the first.
        if (pos >= data.length) return count
        // After each chunk, the next character's code gives the length of the following chunk, and
        // pos then steps past that length character.
        length = data[pos].code
        pos++
      }
    }

    /**
     * Two unpack passes fill one nine-slot array, the second starting at the count the first
     * returned; lazy, so unpacking first runs on the first decryptString call.
     */
    private val encodedStrings: Array<String?> by lazy { arrayOfNulls<String>(9).also {
      val count = unpackStrings("", 2, 82, it, 0)
      unpackStrings("", 30, 69, it, count)
    } }

    /**
     * Holds decoded strings in the same slots as encodedStrings; a null slot means not decoded
     * yet.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(9)

    // Decrypts an entry of the string table once and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot comes from index xor key xor 0x6258 kept to 16 bits; for example, a result of 3
      // selects slot 3, and any result outside 0..8 would overflow the nine-slot arrays.
      val k = (index xor key xor 0x6258) and 0xFFFF
      if (decodedStrings[k] == null) {
        val str = encodedStrings[k]!!
        val value = str.toCharArray()
        val offset = SECRET[value[0].code and 0xFF]
        val mixed = seed xor key
        // Two running key bytes start from the low and high bytes of seed xor key minus the table
        // offset, wrapped into 0..255; for example, low byte 0x10 with offset 0x30 gives -0x20,
        // plus 0x100 = 0xE0.
        var _s1 = (mixed and 0xFF) - offset
        if (_s1 < 0) _s1 += 0x100
        var _s2 = ((mixed and 0xFFFF) ushr 8) - offset
        if (_s2 < 0) _s2 += 0x100

        // Even positions use _s1 and odd positions use _s2; after each character its state byte is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so each key
        // depends on the earlier decoded characters of the same parity.
        for (i in value.indices) {
          if (i % 2 == 0) {
            value[i] = (value[i].code xor _s1).toChar()
            _s1 = ((_s1 ushr 3) or (_s1 shl 5)) xor value[i].code
            _s1 = (_s1 and 0xFF)
          }
          else {
            value[i] = (value[i].code xor _s2).toChar()
            _s2 = ((_s2 ushr 3) or (_s2 shl 5)) xor value[i].code
            _s2 = (_s2 and 0xFF)
          }
        }
        // Interned and cached, so later calls for this slot skip decoding and return the same
        // instance.
        decodedStrings[k] = String(value).intern()
      }
      return decodedStrings[k]!!
    }
  }

  /**
   * Built on first use from a decoded prefix plus the current application session's client id; it
   * is read only when building the unexpected-code exception below.
   */
  val clientTag by lazy { decryptString(1396944060 - 15179, 1396944060 - 14842, key = 63042926875432L.toInt()) + ClientSessionsUtil.getCurrentSession(application).clientId.value }

  /**
   * Only the Declined and Terminated kinds are handled; any other kind leaves this when without
   * doing anything.
   */
  suspend fun onConnectionStateChanged(connectionStateKind: ConnectionStateKind) {
    when (connectionStateKind) {
      is ConnectionStateKind.Declined -> handleConnectionState(connectionStateKind.toTerminatedState())
      is ConnectionStateKind.Terminated -> showTerminated(connectionStateKind.exitCode, connectionStateKind.message)
    }
  }

  suspend fun showTerminated(exitCode: Int, message: String?) {
    // ModalityState.any() lets the dialog appear even while a modal dialog is open;
    // onSessionClosed runs only if the chosen branch invokes the callback.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showConnectionDialog(connectionCodeOf(exitCode), message) { onSessionClosed(exitCode) }
    }
  }

  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // Every branch shows Swing UI or runs the callback directly, so callers must already be on the
    // EDT, as showTerminated ensures.
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // NONE and BUSY show nothing and never call onClose.
      ConnectionCode.NONE, ConnectionCode.BUSY -> {
      }

      // These assistant codes show no UI and just run the close callback.
      ConnectionCode.CODING_ASSISTANT_REQUEST_REJECTED, ConnectionCode.CODING_ASSISTANT_USER_PERMISSION_CANCELED -> onClose?.invoke()

      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)

      // The error dialog is shown without onClose, so the session-closed callback is not run for
      // this code.
      ConnectionCode.BANNED -> Messages.showErrorDialog(
        PlatformFrontendSplitBundle.message(decryptString(2068939950 - 24922, 2068939950 - 9460,
                                                          key = 30333127966991L.toInt())),
        PlatformFrontendSplitBundle.message(decryptString(2068939950 - 24923, 2068939950 - 24050,
                                                          key = 30333127966991L.toInt())))

      ConnectionCode.NoMoreRetriesLeft -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)

      ConnectionCode.SessionNotFound -> {
        // A null message is rejected here because it is used as the host's presentation name.
        val hostPresentationName = message ?: throw IllegalArgumentException(
          decryptString(2068939950 - 24924, 2068939950 - 13214, key = 30333127966991L.toInt()))

        GuestNotifications.showSessionNotFoundDialog(hostPresentationName, onClose)
      }

      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(reason = message, onClose = onClose)

      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)

      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)

      ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)

      ConnectionCode.HOST_EXIT -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)

      ConnectionCode.INTERNAL_SERVER_ERROR,
      ConnectionCode.INCOMPATIBLE_BUILDS -> {
        // Falls back to a bundle text when the terminated state carried no message.
        val message = message ?: CodeWithMeCommonBundle.message(decryptString(2068939950 - 24925, 2068939950 - 1860,
                                                                              key = 30333127966991L.toInt()))

        GuestNotifications.showCwmErrorDialog(message, onClose = onClose)
      }


      else -> throw IllegalStateException(clientTag + decryptString(2068939950 - 24926, 2068939950 - 25465, key = 30333127966991L.toInt()) + connectionCode)
    }
  }

  /**
   * Four decline reasons map to a connection code plus their presentation text; any other reason
   * throws IllegalStateException.
   */
  private fun ConnectionStateKind.Declined.toTerminatedState(): ConnectionStateKind.Terminated {
    val connectionCode: ConnectionCode
    val message: String
    when (this.reason) {
      ConnectionDeclineReason.UserDeclined -> {
        connectionCode = ConnectionCode.CONNECTION_DECLINED
        message = DeclineReasonPresentation(ConnectionDeclineReason.UserDeclined).text()
      }
      ConnectionDeclineReason.GuestLimitReached -> {
        connectionCode = ConnectionCode.GUEST_LIMIT_REACHED
        message = DeclineReasonPresentation(ConnectionDeclineReason.GuestLimitReached).text()
      }
      ConnectionDeclineReason.OtherControllerLaunched -> {
        connectionCode = ConnectionCode.OTHER_CONTROLLER_LAUNCHED
        message = DeclineReasonPresentation(ConnectionDeclineReason.OtherControllerLaunched).text()
      }
      ConnectionDeclineReason.HostExit -> {
        connectionCode = ConnectionCode.HOST_EXIT
        message = DeclineReasonPresentation(ConnectionDeclineReason.HostExit).text()
      }
      else -> throw IllegalStateException(decryptString(-1031127690 + 3350, -1031127690 - 14017, key = 133134365108444L.toInt()) + reason)
    }
    // The code is turned back into its exit code, because a Terminated state carries an exit code
    // and a message rather than a ConnectionCode.
    return ConnectionStateKind.Terminated(connectionCode.exitCode(), message)
  }
}
