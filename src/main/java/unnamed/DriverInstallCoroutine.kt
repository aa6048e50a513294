/*
 * Runs long driver jobs on plain threads while suspend loops poll a progress source every 200 ms
 * and publish the readings into mt holders. collectDriverFlow instead fans channel items out into
 * child coroutines of the calling scope. Callers follow a job through busy, progress, status and
 * the counters as each loop updates them.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import apk.apkvision.mouthwashing.R
import com.apkvision.ports.vision.Rp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Startet für jedes Element aus [base] eine eigene Coroutine.
 * Wartet bereits ein neueres Element, wird stattdessen dieses verwendet.
 */
suspend fun CoroutineScope.collectDriverFlow(
    base: ReceiveChannel<*>,
    over: II1I11,
    errors: mt<String?>,
    used: mt<String>,
) {
    for (item in base) {
        // When a newer item is already queued, the launch uses it, so a burst of items starts only
        // one coroutine with the newest one.
        val driverName = base.tryReceive().getOrNull() ?: item
        launch {
            collectAndPost(driverName, over, errors, used)
        }
    }
}

/** Treiberinstallation als Coroutine. */
suspend fun installDriver(
    ctx: Context,
    busy: mt<a00<*, *>?>,
    progress: mt<a00<Long, Long>?>,
    status: mt<String?>,
) {
    val pending = busy.value ?: return
    val driverPath = pending.IIl1 as String
    var result: InstallResult? = null
    // The thread writes result, and the code reads it only after isAlive turns false.
    val worker = Thread { result = startInstall(ctx, driverPath) }
    worker.start()
    while (worker.isAlive) {
        val snapshot = runCatching {
            val json = Rp.instance.readState(ctx.filesDir.absolutePath, "progress", "")
            val obj = JSONObject(json)
            a00(obj.optLong("done"), obj.optLong("total"))
        }.getOrDefault(a00(0L, 0L))
        progress.value = snapshot
        delay(200)
    }
    busy.value = null
    result?.let { ir ->
        status.value = ir.message
        Toast.makeText(
            ctx,
            if (ir.success) ctx.getString(R.string.drv_installed_ok) else messageFor(ctx, ir.code),
            Toast.LENGTH_LONG,
        ).show()
    }
}

/** Effekt für Fortschrittsabfrage; läuft nur, wenn [trigger] nicht 0 ist. */
suspend fun pollProgress(
    trigger: ProgressCounter,
    last: ProgressCounter,
    resultHolder: mt<String?>,
    ctx: Context,
) {
    if (trigger.count() == 0) return
    last.set(0)
    resultHolder.value = null
    var result: String? = null
    val runner = Thread { result = runDriverTask(ctx) }
    runner.start()
    while (runner.isAlive) {
        kotlinx.coroutines.delay(200)
        // A non-positive reading becomes 1, so values stay positive while running and differ from
        // the 0 set at start and the -1 set at the end.
        last.set(Rp.instance.currentProgress().let { if (it <= 0) 1 else it })
    }
    last.set(-1)
    resultHolder.value = result ?: "?"
}
