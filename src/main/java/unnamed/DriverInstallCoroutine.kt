/*
 * Runs long driver jobs on plain threads while suspend loops poll a progress source every 200 ms
 * and publish the readings into Holders. collectDriverFlow instead fans channel items out into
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
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Startet für jedes Element aus [base] eine eigene Coroutine.
 * Wartet bereits ein neueres Element, wird stattdessen dieses verwendet.
 */
suspend fun CoroutineScope.collectDriverFlow(
    base: ReceiveChannel<*>,
    drivers: DriverDir,
    errors: Holder<String?>,
    used: Holder<String>,
) {
    for (item in base) {
        // When a newer item is already queued, the launch uses it, so a burst of items starts only
        // one coroutine with the newest one.
        val driverName = base.tryReceive().getOrNull() ?: item
        launch {
            collectAndPost(driverName, drivers, errors, used)
        }
    }
}

/** Treiberinstallation als Coroutine. */
suspend fun installDriver(
    ctx: Context,
    busy: Holder<Pair<*, *>?>,
    progress: Holder<Pair<Long, Long>?>,
    status: Holder<String?>,
) {
    val pending = busy.value ?: return
    val driverPath = pending.first as String
    var result: InstallResult? = null
    // The thread writes result, and the code reads it only after isAlive turns false.
    val worker = Thread { result = startInstall(ctx, driverPath) }
    worker.start()
    while (worker.isAlive) {
        progress.value = runCatching {
            val obj = JSONObject(Rp.instance.readState(ctx.filesDir.absolutePath, "progress", ""))
            Pair(obj.optLong("done"), obj.optLong("total"))
        }.getOrDefault(Pair(0L, 0L))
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
    resultHolder: Holder<String?>,
    ctx: Context,
) {
    if (trigger.count() == 0) return
    last.set(0)
    resultHolder.value = null
    var result: String? = null
    val runner = Thread { result = runDriverTask(ctx) }
    runner.start()
    while (runner.isAlive) {
        delay(200)
        // A non-positive reading becomes 1, so values stay positive while running and differ from
        // the 0 set at start and the -1 set at the end.
        last.set(Rp.instance.currentProgress().let { if (it <= 0) 1 else it })
    }
    last.set(-1)
    resultHolder.value = result ?: "?"
}

class Holder<T>(@Volatile var value: T)

class ProgressCounter(@Volatile private var value: Int = 0) {
    fun count() = value
    fun set(value: Int) { this.value = value }
}

class InstallResult(val success: Boolean, val code: Int, val message: String)

class DriverDir(val dir: File)

/** Entpackt das Treiberpaket [path] nach files/drivers/<Name> und meldet den Fortschritt je Eintrag. */
fun startInstall(ctx: Context, path: String): InstallResult {
    val file = File(path)
    if (!file.isFile) return InstallResult(false, 1, "$path missing")
    val name = file.nameWithoutExtension
    return try {
        ZipFile(file).use { zip ->
            val entries = zip.entries().toList().filter { !it.isDirectory }
            entries.forEachIndexed { i, entry ->
                val out = File(ctx.filesDir, "drivers/$name/${entry.name}")
                out.parentFile!!.mkdirs()
                zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                File(ctx.filesDir, "progress").writeText("""{"done":${i + 1},"total":${entries.size}}""")
            }
        }
        InstallResult(true, 0, "$name installed")
    } catch (e: IOException) {
        InstallResult(false, 2, e.toString())
    }
}

/** Meldung für den Fehlercode [code]. */
fun messageFor(ctx: Context, code: Int): String = ctx.getString(R.string.drv_install_failed, code)

/** Listet die installierten Treiber, einen je Zeile; null, wenn keiner installiert ist. */
fun runDriverTask(ctx: Context): String? {
    val names = File(ctx.filesDir, "drivers").listFiles(File::isDirectory).orEmpty().map { it.name }.sorted()
    Rp.instance.progress = names.size
    return names.joinToString("\n").ifEmpty { null }
}

/** Übernimmt [driverName] in [used], wenn [drivers] ihn enthält; sonst meldet [errors] ihn als fehlend. */
fun collectAndPost(driverName: Any?, drivers: DriverDir, errors: Holder<String?>, used: Holder<String>) {
    val name = driverName.toString()
    if (File(drivers.dir, name).isDirectory) {
        used.value = name
        errors.value = null
    } else {
        errors.value = "$name not installed"
    }
}
