package unnamed

interface Action2 {
    fun apply(context: Any?, flags: Any?): Any?
}

object VoidResult

class Owner

class Target

/** Kontext eines Aufrufs; [last] führt den letzten Aufruf erneut aus. */
class CallContext {
    var last: Action2? = null
}

object ChangeFlags {
    /** Flags für einen wiederholten Aufruf; sie bleiben unverändert. */
    @JvmStatic
    fun update(flags: Int) = flags
}

object InvocationRunner {
    /** Führt den Aufruf aus und hinterlegt ihn in [context], mit [changed] als Index. */
    @JvmStatic
    fun run(key: String?, owner: Owner?, target: Target?, mode: Byte, flag: Boolean, count: Int, enabled: Int, context: CallContext, changed: Int, level: Short) {
        context.last = Invocation(key, owner, target, mode.toInt(), flag, count, enabled, changed, level.toInt())
    }
}
