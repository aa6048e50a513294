package unnamed

import kotlinx.coroutines.CoroutineScope

/** Lambda für einen CoroutineScope, das [event] verpackt als [WrappedEvent] an [target] übergibt. */
fun emitWrappedTask(event: Event, target: EventTarget): suspend CoroutineScope.() -> Unit = {
    target.send(WrappedEvent(event))
}

/** Lambda für einen CoroutineScope, das [event] unverändert an [target] übergibt. */
fun emitTask(target: EventTarget, event: Event): suspend CoroutineScope.() -> Unit = {
    target.send(event)
}
