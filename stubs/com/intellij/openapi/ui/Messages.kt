// Stand-in for the host IDE platform: a dialog is one line on standard output, closed once printed.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) = println("$title: $message")
}
