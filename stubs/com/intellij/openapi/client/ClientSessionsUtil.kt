// Stand-in for the host IDE platform: the one local client session.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientId(val value: String)

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
  private val localSession = ClientSession(ClientId("local"))

  /**
   * This always returns the local session, unlike the platform, which returns the current client's
   * session.
   */
  fun getCurrentSession(application: Application) = localSession
}
