/*
 * Stops the ring service from a broadcast; stopService on a service that isn't running just
 * returns false.
 */
package saint.aurelius.the_loup_freres_island.clock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The ring notification's Stop action and delete intent: stops [TimerSoundService]. */
class StopTimerSoundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.stopService(Intent(context, TimerSoundService::class.java))
    }
}
