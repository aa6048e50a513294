/*
 * Ties a View to the context of a parent scope and sends each session start through runExclusive,
 * which gets pending as its shared slot.
 */
package unnamed

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

/**
 * CoroutineScope zu einer [view], der seinen Kontext von [scope] übernimmt
 * und die laufende Sitzung in [pending] hält.
 */
class ViewAttachHandler(
    val view: View,
    val owner: ViewOwner,
    val scope: CoroutineScope,
) : CoroutineScope {
    val pending = AtomicReference<Any?>(null)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /** Startet eine Sitzung für [request]; kehrt nie normal zurück. */
    suspend fun startSession(request: SessionRequest): Nothing {
        // Both lambdas are deferred, so runExclusive decides whether and when openSession and
        // holdSession run, inside a child scope that fails as a whole.
        coroutineScope { runExclusive(pending, { openSession(request) }) { holdSession() } }
    }
}
