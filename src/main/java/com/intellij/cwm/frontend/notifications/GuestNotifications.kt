package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)?) = show("guest.limit.reached", null, onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)?) = show("no.retries.left", null, onClose)

  fun showSessionNotFoundDialog(hostPresentationName: String, onClose: (() -> Unit)?) =
    show("session.not.found", hostPresentationName, onClose)

  fun showCwmConnectionDeclinedDialog(reason: String?, onClose: (() -> Unit)?) = show("connection.declined", reason, onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)?) = show("free.session.ended", null, onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)?) = show("kicked.by.host", null, onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)?) = show("session.ended.by.host", message, onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)?) = show("host.exiting", message, onClose)

  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)?) = show("error", message, onClose)

  // Shows the dialog of that key with the given detail in its text, then closes it.
  private fun show(key: String, detail: String?, onClose: (() -> Unit)?) {
    // The detail fills {0} of the text; a null detail becomes an empty string, and trim drops any
    // whitespace left around it.
    Messages.showErrorDialog(CodeWithMeCommonBundle.message("$key.text", detail ?: "").trim(),
                             CodeWithMeCommonBundle.message("$key.title"))
    // Runs only after showErrorDialog returns, so the caller hears of the close after the dialog.
    onClose?.invoke()
  }
}
