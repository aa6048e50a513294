package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

open class Event

class WrappedEvent(val event: Event) : Event()

/** Ziel, das jedes Ereignis der Reihe nach an [events] weitergibt. */
class EventTarget {
    val events = Channel<Event>(Channel.UNLIMITED)

    suspend fun send(event: Event) = events.send(event)
}

class ViewOwner

class SessionRequest

/** Sitzung zu [request]. */
fun openSession(request: SessionRequest) = request

/** Hält die Sitzung offen, bis sie abgebrochen wird. */
suspend fun holdSession(): Nothing = awaitCancellation()

/**
 * Legt die neue Sitzung mit dem laufenden Job in [slot], bricht die vorige ab, wartet auf sie und
 * führt [session] aus; am Ende leert sie [slot], solange er noch ihren Eintrag hält.
 */
suspend fun runExclusive(slot: AtomicReference<Any?>, initializer: () -> Any?, session: suspend () -> Nothing): Nothing {
    val entry = initializer() to coroutineContext[Job]
    val previous = slot.getAndSet(entry) as Pair<*, *>?
    try {
        (previous?.second as Job?)?.cancelAndJoin()
        session()
    } finally {
        slot.compareAndSet(entry, null)
    }
}
