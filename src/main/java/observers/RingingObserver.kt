/*
 * Reacts only to an explicit false; true and null both return early, so a ringing state that isn't
 * known yet never closes anything.
 */
package observers

import android.app.Activity
import androidx.lifecycle.Observer
import saint.aurelius.the_loup_freres_island.MainActivity

/**
 * Watches a ringing state for [owner]. Kind 1 (MainActivity, on the timer's ringing state) clears
 * the timer's lock-screen flags once ringing is false; kind 2 (the alarm takeover, on the alarm's
 * ringing state) finishes the activity once ringing is false.
 */
class RingingObserver(private val owner: Activity, private val kind: Int) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value != false) return
        // Kind 1 needs owner to be a MainActivity, or the cast fails.
        if (kind == 1) (owner as MainActivity).clearTimerWindowFlags() else owner.finish()
    }
}
