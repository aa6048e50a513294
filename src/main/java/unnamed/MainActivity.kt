/*
 * Activity whose onCreate launches installDriver in a main-scope coroutine with the "driver"
 * extra, passing status along.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Start: installiert das Treiberpaket, dessen Pfad das Extra „driver“ nennt. */
class MainActivity : Activity() {
    val status = Holder<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra leaves busy holding null; otherwise it holds the path paired with null.
        val busy = Holder<Pair<*, *>?>(intent.getStringExtra("driver")?.let { Pair(it, null) })
        MainScope().launch { installDriver(this@MainActivity, busy, Holder(null), status) }
    }
}
