// Stand-in for the host IDE platform: the application, its event-dispatch thread and a modality that carries nothing.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object Application

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

/**
 * any() makes a new instance each call; the platform's any() returns one shared state.
 */
class ModalityState private constructor() : AbstractCoroutineContextElement(ModalityState) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    fun any() = ModalityState()
  }
}

fun ModalityState.asContextElement(): CoroutineContext.Element = this
