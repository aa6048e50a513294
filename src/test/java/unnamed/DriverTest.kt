/*
 * Robolectric tests for the driver install flow and its helpers, using the application's cache and
 * files directories. start opens MainActivity with a "driver" extra and waits for status; the
 * other tests call the helpers directly and check holders, counters, a CallContext, an EventTarget
 * channel and a handler's pending slot.
 */
package unnamed

import android.content.Intent
import android.os.Looper
import android.view.View
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.*

@RunWith(RobolectricTestRunner::class)
class DriverTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun start(path: String): String {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("driver", path)).setup().get()
        // MainScope dispatches on the main looper, so each round advances that looper; the sleep
        // leaves time for any work running off it.
        while (activity.status.value == null) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        return activity.status.value!!
    }

    @Test
    fun startInstallsDriverZip() {
        val zip = File(ctx.cacheDir, "gpu.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("lib/a.so"))
        }
        // The expected name gpu is the zip's file name without .zip, and its one entry should land
        // under drivers/gpu.
        assertEquals("gpu installed", start(zip.path))
        assertTrue(File(ctx.filesDir, "drivers/gpu/lib/a.so").isFile)
        assertEquals("Driver installed", ShadowToast.getTextOfLatestToast())
        // No file is written at none.zip, so this run takes the failure path and its toast.
        start(File(ctx.cacheDir, "none.zip").path)
        assertEquals("Driver install failed (code 1)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pollProgressListsInstalledDrivers() = runBlocking {
        val last = ProgressCounter()
        val result = Holder<String?>(null)
        // No drivers directory exists yet, and this poll is expected to report "?".
        pollProgress(ProgressCounter(1), last, result, ctx)
        assertEquals("?", result.value)
        File(ctx.filesDir, "drivers/b").mkdirs()
        File(ctx.filesDir, "drivers/a").mkdirs()
        // The directories were made as b then a, yet the listing is expected sorted and joined by
        // newlines.
        pollProgress(ProgressCounter(1), last, result, ctx)
        assertEquals("a\nb", result.value)
        assertEquals(-1, last.count())
    }

    @Test
    fun collectDriverFlowTakesNewestOfBurst() = runBlocking {
        File(ctx.filesDir, "drivers/a").mkdirs()
        // A capacity of 2 lets both sends finish before close, so the collector sees a closed
        // burst of a then b.
        val base = Channel<String>(2).apply { send("a"); send("b"); close() }
        val errors = Holder<String?>(null)
        val used = Holder("old")
        coroutineScope { collectDriverFlow(base, DriverDir(File(ctx.filesDir, "drivers")), errors, used) }
        // Only a exists under drivers, so the newest value b is reported and used keeps its old
        // value.
        assertEquals("b not installed", errors.value)
        assertEquals("old", used.value)
    }

    @Test
    fun invocationApplyLeavesRepeatInContext() {
        val context = CallContext()
        // The repeat is expected to hold mode 200 as -56, its signed byte value (200 − 256), and
        // an index one above the 4 passed in.
        assertSame(VoidResult, Invocation("k", Owner(), Target(), 200, true, 3, 7, 4, 9).apply(context, 0))
        val repeat = context.last as Invocation
        assertEquals(-56, repeat.mode.toInt())
        assertTrue(repeat.enabled)
        assertEquals(5, repeat.index)
    }

    @Test
    fun emitTasksHandEventsOnInOrder() = runBlocking {
        val target = EventTarget()
        val event = Event()
        emitTask(target, event)(this)
        // Both tasks run with this scope in turn, and the channel should return their events in
        // that order, the second one wrapped.
        emitWrappedTask(event, target)(this)
        assertSame(event, target.events.receive())
        assertSame(event, (target.events.receive() as WrappedEvent).event)
    }

    @Test
    fun startSessionCancelsPreviousAndClearsSlot() = runBlocking {
        val handler = ViewAttachHandler(View(ctx), ViewOwner(), this)
        val second = SessionRequest()
        // UNDISPATCHED runs each startSession up to its first suspension before launch returns, so
        // first holds the slot before next replaces it.
        val first = launch(start = CoroutineStart.UNDISPATCHED) { handler.startSession(SessionRequest()) }
        val next = launch(start = CoroutineStart.UNDISPATCHED) { handler.startSession(second) }
        first.join()
        assertTrue(first.isCancelled)
        assertSame(second, (handler.pending.get() as Pair<*, *>).first)
        // Once next is cancelled, no session is left and pending is expected to be empty.
        next.cancelAndJoin()
        assertNull(handler.pending.get())
    }
}
