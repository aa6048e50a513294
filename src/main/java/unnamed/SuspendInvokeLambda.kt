package unnamed

import kotlinx.coroutines.CoroutineScope

/** Lambda für einen CoroutineScope, das [event] verpackt als [m40] an [target] übergibt. */
fun emitWrappedTask(event: l40, target: ps): suspend CoroutineScope.() -> Unit = {
    target.IIII(m40(event))
}

/** Lambda für einen CoroutineScope, das [event] unverändert an [target] übergibt. */
fun emitTask(target: ps, event: l40): suspend CoroutineScope.() -> Unit = {
    target.IIII(event)
}
